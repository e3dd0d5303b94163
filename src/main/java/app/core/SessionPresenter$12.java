package app.core;

public final class SessionPresenter$12 extends MenuAction {
    private SessionPresenter page;
    private Lap item;

    public SessionPresenter$12(SessionPresenter sessionpresenter, Lap lap) {
        this.page = sessionpresenter;
        this.item = lap;
    }


    @Override
    public final void execute(Object action) {
        Lap l = item;
        // Only laps with a negative order can be removed here, the same rule isVisible uses.
        boolean deletableReference = l.order < 0;
        if (deletableReference) {
            // In mode 3, if this lap is the one returned by getNextLap(null), the series switches
            // to always-on mode before the lap is removed.
            if ((SessionPresenter.getSession(page).analysis.series.mode == 3) && (SessionPresenter.getSession(page).analysis.series.getNextLap((Lap) null) == item))
                SessionPresenter.getSession(page).analysis.series.setAlwaysOnMode();
            SessionPresenter.getSession(page).removeReference(SectionKind.Lap, item.owner.recording.index,
                        ((item.owner != null) ? item.owner.recording.getStartTime(item.start.offsetX) : 9223372036854775807L), ((item.owner != null) ? item.owner.recording.getStartTime(item.getEndValue(20)) : 9223372036854775807L));
            // The session is refreshed before saving, so the saved data reflects the removal.
            SessionPresenter.getSession(page).refresh();
            SessionPresenter.getSession(page).data.save();
        }
    }

    @Override
    public final boolean isVisible() {
        return item.order < 0;
    }
}
