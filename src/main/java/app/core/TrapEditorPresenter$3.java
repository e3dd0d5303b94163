package app.core;

/**
 * Bearing slider in whole degrees, from 0 to 359.
 */
public final class TrapEditorPresenter$3 extends ProgressItem {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$3(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public float getMax() {
        return 359.0f;
    }

    @Override
    public float getProgress() {
        Trap trap = TrapEditorPresenter.getSelectedTrap(this.owner);
        // Negative encoded bearings are shifted by 360000 before decoding. The decoded value is
        // rounded and clamped to 0..359 to stay within getMax.
        return (float) Math.max(0L, Math.min(359L, Math.round(UnitTable.decodeScaled(trap.bearing >= 0 ? trap.bearing : trap.bearing + 360000))));
    }

    @Override
    public void setProgress(float progress) {
        if (TrapEditorPresenter.getSelectedTrap(this.owner) != null) {
            // The slider value is rounded to whole degrees before encoding. updateBounds runs
            // before the map redraw.
            TrapEditorPresenter.getSelectedTrap(this.owner).bearing = UnitTable.encodeInt((double) Math.round(progress));
            TrapEditorPresenter.getSelectedTrap(this.owner).updateBounds();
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
