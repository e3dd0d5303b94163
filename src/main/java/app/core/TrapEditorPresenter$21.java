package app.core;

/**
 * Opens a preference screen for result with request code 5. The screen is seeded with the track's
 * sourceId and two session statistics.
 */
public final class TrapEditorPresenter$21 extends Action2 {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$21(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        return TrapEditorPresenter.canEdit(this.owner);
    }

    @Override
    public boolean isEnabled() {
        return (TrapEditorPresenter.getCurrentSession(this.owner) == null || TrapEditorPresenter.getCurrentSession(this.owner).track.example) ? false : true;
    }

    @Override
    public void execute(Object param) {
        double d2 = Double.NaN;
        // Nothing happens without a current session.
        if (TrapEditorPresenter.getCurrentSession(this.owner) != null) {
            double firstValue;
            double d;
            HomeNavigator navigator = TrapEditorPresenter.getNavigator(this.owner);
            ResourceProvider context = TrapEditorPresenter.getContext(this.owner);
            String str = TrapEditorPresenter.getCurrentSession(this.owner).track.sourceId;
            TrackSession session = TrapEditorPresenter.getCurrentSession(this.owner).getSession();
            if (session != null) {
                // Statistics slots 7 and 8 are read independently. Each falls back to NaN when
                // getSession returns null.
                firstValue = session.stats.values.getDouble(7);
            } else {
                firstValue = Double.NaN;
            }
            TrackSession session2 = TrapEditorPresenter.getCurrentSession(this.owner).getSession();
            if (session2 != null) {
                d = session2.stats.values.getDouble(8);
            } else {
                d = d2;
            }
            navigator.startPreferenceForResult(TrackTabsPresenter.createSelectionBundle(context, str, firstValue, d), 5);
        }
    }
}
