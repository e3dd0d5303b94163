package app.core;

public final class ExportAction extends CheckableItem2 {
    private SessionPresenter owner;

    public ExportAction(SessionPresenter owner) {
        this.owner = owner;
    }

    @Override
    public void execute(Object arg) {
        String sessionDirectory;
        // While loading, or when access$3500 holds, the directory comes from access$3700 instead
        // of the session info.
        if (SessionPresenter.access$3100(owner).isLoading() || SessionPresenter.access$3500(owner)) {
            sessionDirectory = SessionPresenter.access$3700(owner);
        } else {
            sessionDirectory = SessionPresenter.access$2900(owner).session.directory;
        }
        SessionPresenter.access$3100(owner).openEditor(PlaybackController.buildArguments(SessionPresenter.access$3800(owner), sessionDirectory, SessionPresenter.access$2900(owner).session.resolveTrackId()));
    }

    @Override
    public boolean isEnabled() {
        // Enabled only when resolveTrackId returns something other than Long.MAX_VALUE.
        return SessionPresenter.access$2900(owner).session.resolveTrackId() != Long.MAX_VALUE;
    }
}
