package app.core;

public final class SessionPresenter$14 extends MenuAction {
    private SessionPresenter page;

    public SessionPresenter$14(SessionPresenter sessionpresenter) {
        this.page = sessionpresenter;
    }


    @Override
    public final boolean isVisible() {
        // Visible in either mode. isEnabled also blocks read-only sessions.
        return (SessionPresenter.getSession(page).task == null) && SessionPresenter.getNavigator(page).isReady();
    }

    @Override
    public final void execute(Object action) {
        String from = SessionPresenter.getSession(page).data.directory;
        Bundle2 args = SessionPresenter.getContext(page).newBundle();
        // The receiver finds the session under the key "sessionPath".
        args.putString("sessionPath", from);
        SessionPresenter.getNavigator(page).showInfo(args);
    }

    @Override
    public final boolean isEnabled() {
        return !SessionPresenter.getSession(page).data.readOnly;
    }
}
