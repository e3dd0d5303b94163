package app.core;

public final class SessionPresenter$19 extends MenuAction {
    private SessionPresenter page;
    private Lap item;

    public SessionPresenter$19(SessionPresenter sessionpresenter, Lap lap) {
        this.page = sessionpresenter;
        this.item = lap;
    }


    @Override
    public final void execute(Object action) {
        // The best lap switches to only-best mode. Any other lap uses its order as the argument to
        // first-few mode.
        if (SessionPresenter.getSession(page).analysis.series.computeBestLap() == item)
            SessionPresenter.getSession(page).analysis.series.setOnlyBestMode();
        else
            SessionPresenter.getSession(page).analysis.series.setFirstFewMode(item.order);
    }

    @Override
    public final boolean isVisible() {
        // Always visible in mode 1. In modes 2 and 3 it is hidden for the lap returned by
        // getNextLap(null). Mode 3 also hides pending laps.
        return SessionPresenter.getSession(page).analysis.series.mode == 1 || ((SessionPresenter.getSession(page).analysis.series.mode == 3) && (!item.pending) && (item != SessionPresenter.getSession(page).analysis.series.getNextLap((Lap) null))) || ((SessionPresenter.getSession(page).analysis.series.mode == 2) && (item != SessionPresenter.getSession(page).analysis.series.getNextLap((Lap) null)));
    }
}
