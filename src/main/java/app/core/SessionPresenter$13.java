package app.core;

public final class SessionPresenter$13 extends MenuAction {
    private SessionPresenter page;

    public SessionPresenter$13(SessionPresenter sessionpresenter) {
        this.page = sessionpresenter;
    }


    @Override
    public final boolean isVisible() {
        // This is the opposite lap-mode condition from the lap-mode-only actions.
        return (!SessionPresenter.isLapMode(page)) && (SessionPresenter.getSession(page).task == null) && SessionPresenter.getNavigator(page).isReady();
    }

    @Override
    public final void execute(Object action) {
        // Saves only when a pending state exists. Otherwise nothing happens.
        Bundle2 b = SessionPresenter.getPendingState(page);
        if (b != null)
            SessionPresenter.getView(page).onSave(b);
    }
}
