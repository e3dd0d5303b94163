package app.core;

public final class SessionPresenter$10 extends MenuAction {
    private SessionPresenter page;

    public SessionPresenter$10(SessionPresenter sessionpresenter) {
        this.page = sessionpresenter;
    }


    /**
     * Toggling happens in setChecked, so executing does nothing.
     */
    @Override
    public final void execute(Object action) {
    }

    @Override
    public final void setChecked(boolean isChecked) {
        SessionPresenter.setRelativeTimes(page, isChecked);
        // The stored value is read back through the getter, so the preference always matches what
        // isChecked reports.
        Prefs.Editor editor = SessionPresenter.getPrefs(page).edit();
        editor.putBoolean("isRelativeTimes", SessionPresenter.isRelativeTimes(page));
        editor.apply();
        SessionPresenter.refreshView(page);
    }

    @Override
    public final boolean isChecked() {
        return SessionPresenter.isRelativeTimes(page);
    }

    @Override
    public final boolean isEnabled() {
        // The lap table result is not used, and the item is always enabled.
        SessionPresenter.getLapTable(page);
        return true;
    }

    @Override
    public final boolean isCheckable() {
        return true;
    }
}
