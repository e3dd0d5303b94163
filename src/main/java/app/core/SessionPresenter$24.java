package app.core;

public final class SessionPresenter$24 extends BaseInfoSource {
    private SessionPresenter page;

    public SessionPresenter$24(SessionPresenter sessionpresenter) {
        this.page = sessionpresenter;
    }


    @Override
    public final String getLabel() {
        return Integer.toString(SessionPresenter.getSession(page).analysis.series.countFinished());
    }

    @Override
    public final String getHint() {
        return SessionPresenter.getContext(page).getStrings().getString(10, 0x1f7, "");
    }

    @Override
    public final boolean isVisible() {
        return SessionPresenter.getSession(page).editor.track != null;
    }

    @Override
    public final boolean isEnabled() {
        // Enabled only with at least one lap, since execute reads laps.get(0).
        return SessionPresenter.getSession(page).analysis.session.laps.size() > 0;
    }

    @Override
    public final void execute(Object row) {
        SessionView sessionview = SessionPresenter.getView(page);
        LapTimesTable table = SessionPresenter.getLapTable(page);
        Lap lap = SessionPresenter.getSession(page).analysis.session.laps.get(0);
        // Table positions include the fixed rows. For example, index 2 with 1 fixed row gives
        // position 3.
        int pos = table.rows.indexOf(lap) + table.fixedRowCount;
        sessionview.showLap(pos);
    }
}
