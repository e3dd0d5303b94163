package app.core;

/**
 * Checkbox bound to the selected trap's uniDirectional flag.
 */
public final class TrapEditorPresenter$1 extends CheckableItem {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$1(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isChecked() {
        return TrapEditorPresenter.getSelectedTrap(this.owner).uniDirectional;
    }

    @Override
    public void setChecked(boolean checked) {
        // Without a selected trap the toggle is ignored. The map redraw is skipped when the map
        // presenter, overlay or renderer is missing; the view refreshes regardless.
        if (TrapEditorPresenter.getSelectedTrap(this.owner) != null) {
            TrapEditorPresenter.getSelectedTrap(this.owner).uniDirectional = checked;
            if (TrapEditorPresenter.getMapPresenter(this.owner) != null) {
                MapPresenter mapPresenter = TrapEditorPresenter.getMapPresenter(this.owner);
                if (mapPresenter.overlay != null) {
                    MapOverlay overlay = mapPresenter.overlay;
                    if (overlay.renderer != null) {
                        overlay.renderer.update();
                    }
                }
            }
            TrapEditorPresenter.getView(this.owner).refresh();
        }
    }
}
