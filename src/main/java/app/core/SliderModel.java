package app.core;

/**
 * Bridges the slider to the presenter's slider state, which stores the value in scaled form.
 */
public final class SliderModel extends ProgressItem {
    private TrapEditorPresenter owner;

    public SliderModel(TrapEditorPresenter presenter) {
        owner = presenter;
    }

    @Override
    public final float getMax() {
        // The slider runs over level indices, so four levels give a maximum of 3.
        return (float) (TrapEditorPresenter.getProgressLevels().length - 1);
    }

    @Override
    public final float getProgress() {
        return (float) TrapEditorPresenter.decodeProgress(UnitTable.decodeScaled(TrapEditorPresenter.getSliderState(owner).scaledValue));
    }

    @Override
    public final void setProgress(float progress) {
        // With no slider state nothing changes, and the view is not refreshed either.
        if (TrapEditorPresenter.getSliderState(owner) != null) {
            // The value is stored and notified before the overlay and view refresh, so both read
            // the new value.
            TrapEditorPresenter.getSliderState(owner).scaledValue = UnitTable.encodeInt(TrapEditorPresenter.encodeProgress(progress));
            TrapEditorPresenter.getSliderState(owner).notifyChanged();
            if (TrapEditorPresenter.getMapPresenter(owner) != null) {
                TrackMapPresenter2 mapPresenter = TrapEditorPresenter.getMapPresenter(owner);
                if (mapPresenter.locationLayer != null) {
                    OverlayController overlay = mapPresenter.locationLayer;
                    if (overlay.selected != null) {
                        overlay.selected.update();
                    }
                }
            }
            TrapEditorPresenter.getView(owner).refresh();
        }
    }
}
