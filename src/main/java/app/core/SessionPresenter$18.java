package app.core;

public final class SessionPresenter$18 extends MenuAction {
    private SessionPresenter page;

    public SessionPresenter$18(SessionPresenter sessionpresenter) {
        this.page = sessionpresenter;
    }


    @Override
    public final void execute(Object action) {
        SessionPresenter.getSession(page).analysis.series.setAlwaysOnMode();
    }

    @Override
    public final boolean isVisible() {
        // Hidden while the series mode is already 1.
        return SessionPresenter.getSession(page).analysis.series.mode != 1;
    }
}
