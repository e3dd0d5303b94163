package app.core;

public final class SessionPresenter$16 extends MenuAction {
    private SessionPresenter page;
    private Lap item;
    private boolean selected;

    public SessionPresenter$16(SessionPresenter sessionpresenter, Lap lap, boolean selected) {
        this.page = sessionpresenter;
        this.item = lap;
        this.selected = selected;
    }


    @Override
    public final void execute(Object action) {
        // Laps that use splits are never changed.
        if (!item.usesSplits) {
            if (selected)
                SessionPresenter.getSession(page).analysis.series.addRef(item);
            else
                SessionPresenter.getSession(page).analysis.series.removeRef(item);
            // The owning recording is saved after every add or remove.
            item.owner.recording.save();
        }
    }

    @Override
    public final boolean isVisible() {
        boolean visible;
        // The two instances are mutually exclusive. selected=true is shown for laps that are not
        // pending, and selected=false for pending ones. Both require order >= 0.
        if (selected)
            visible = (!item.pending) && (!item.usesSplits) && (item.order >= 0);
        else
            visible = item.pending && (!item.usesSplits) && (item.order >= 0);
        return visible;
    }
}
