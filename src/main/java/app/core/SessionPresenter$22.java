package app.core;

public final class SessionPresenter$22 extends BaseInfoSource {
    private SessionPresenter page;

    public SessionPresenter$22(SessionPresenter sessionpresenter) {
        this.page = sessionpresenter;
    }

    @Override
    public final String getDescription() {
        String res;
        // The track, when present, decides the label, the hint and what execute opens. A null hint
        // means the row shows no hint.
        if (SessionPresenter.getSession(page).editor.track != null)
            res = SessionPresenter.getSession(page).editor.track.mName;
        else
            res = SessionPresenter.getContext(page).getStrings().getString(10, 0x1f5, "");
        return res;
    }

    @Override
    public final String getHint() {
        String res;
        if (SessionPresenter.getSession(page).editor.track != null)
            res = SessionPresenter.getContext(page).getStrings().getString(10, 0x1f6, "");
        else
            res = null;
        return res;
    }

    @Override
    public final void execute(Object row) {
        // With a track, its editor is opened.
        if (SessionPresenter.getSession(page).editor.track != null)
        {
            ValueIf page2 = TrapEditorPresenter.buildArgs(SessionPresenter.getContext(page), SessionPresenter.getSession(page).editor.library, SessionPresenter.getSession(page).
                    data.directory, true, false);
            SessionPresenter.getNavigator(page).validatePreference(page2);
        } else
        {
            // Without a track, an export selection is built from candle values 7 and 8. NaN is
            // used when there is no candle.
            Candle first = SessionPresenter.getSession(page).getCandle();
            double from = first == null ? (0.0D / 0.0D) : first.stats.values.getValue(7);
            Candle second = SessionPresenter.getSession(page).getCandle();
            Bundle2 args = ExportTask2.createSelectionBundle(SessionPresenter.getContext(page), SessionPresenter.getSession(page).data.directory,
                        from,
                        second == null ? (0.0D / 0.0D) : second.stats.values.getValue(8));
            // The request code 5 lets the result be matched to this request.
            SessionPresenter.getNavigator(page).startPreferenceForResult(args, 5);
        }
    }
}
