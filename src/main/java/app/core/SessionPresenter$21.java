package app.core;

public final class SessionPresenter$21 extends MenuAction {
    private SessionPresenter page;
    private Lap item;

    public SessionPresenter$21(SessionPresenter sessionpresenter, Lap lap) {
        this.page = sessionpresenter;
        this.item = lap;
    }


    @Override
    public final void execute(Object action) {
        // Start and end are both item.order, so only this single lap is opened.
        ValueIf page2 = ValueIf.create(SessionPresenter.getContext(page), item.owner.session.data.directory, ValueIf.Kind.Laps, item.owner.recording.index,
                    item.order, item.order);
        SessionPresenter.getNavigator(page).addPreference(page2);
    }

    @Override
    public final boolean isEnabled() {
        return !SessionPresenter.getSession(page).data.readOnly;
    }

    @Override
    public final boolean isVisible() {
        // Same lap rule as the add and remove actions: no splits and a non-negative order.
        return (!item.usesSplits) && (item.order >= 0);
    }
}
