package app.core;

public final class TrapEditorPresenter$19 extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$19(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        // Shown whenever a track is loaded and editing is unlocked.
        return (TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.isEditLocked(this.owner)) ? false : true;
    }

    @Override
    public void execute(Object param) {
        HomeNavigator navigator = TrapEditorPresenter.getNavigator(this.owner);
        TrapEditorPresenter.getCurrentTrack(this.owner);
        // Moves the navigator's location to the current track's center coordinates.
        navigator.setLocation(TrapEditorPresenter.getCurrentTrack(this.owner).getCenterLatitude(), TrapEditorPresenter.getCurrentTrack(this.owner).getCenterLongitude());
    }
}
