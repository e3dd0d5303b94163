package app.core;

public final class SessionPresenter$15 extends MenuAction {
    private SessionPresenter page;

    public SessionPresenter$15(SessionPresenter sessionpresenter) {
        this.page = sessionpresenter;
    }


    @Override
    public final boolean isVisible() {
        return SessionPresenter.isLapMode(page) && SessionPresenter.getSession(page).task == null && SessionPresenter.getNavigator(page).isReady();
    }

    @Override
    public final boolean isEnabled() {
        return !SessionPresenter.getSession(page).data.readOnly;
    }

    @Override
    public final void execute(Object action) {
        // Integer.MAX_VALUE is passed for all three numeric arguments. The per-lap action passes a
        // recording index and lap order instead.
        ValueIf page2 = ValueIf.create(SessionPresenter.getContext(page), SessionPresenter.getSession(page).data.directory, ValueIf.Kind.Table, 2147483647, 2147483647, 2147483647);
        SessionPresenter.getNavigator(page).addPreference(page2);
    }
}
