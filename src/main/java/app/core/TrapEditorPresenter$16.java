package app.core;

public final class TrapEditorPresenter$16 extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$16(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        return (TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.isEditLocked(this.owner)) ? false : true;
    }

    @Override
    public boolean isEnabled() {
        return (TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.getCurrentTrack(this.owner).example) ? false : true;
    }

    /**
     * Serializes the whole current track with the storage JSON mapper and passes it under key
     * "trackJson" to the info screen. Disabled for example tracks.
     */
    @Override
    public void execute(Object param) {
        HomeNavigator navigator = TrapEditorPresenter.getNavigator(this.owner);
        ResourceProvider context = TrapEditorPresenter.getContext(this.owner);
        TrapLine track = TrapEditorPresenter.getCurrentTrack(this.owner);
        ParamBundle bundle = context.createBundle();
        bundle.putString("trackJson", context.getStorage().getJsonMapper().toJson(track, TrapLine.class));
        navigator.showInfo(bundle);
    }
}
