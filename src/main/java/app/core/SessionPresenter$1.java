package app.core;

public final class SessionPresenter$1 extends BaseInfoSource {
    private SessionPresenter page;

    public SessionPresenter$1(SessionPresenter sessionpresenter) {
        this.page = sessionpresenter;
    }

    @Override
    public final String getDescription() {
        // NaN marks a missing value and is skipped. When both values exist they are joined by a
        // newline, so an empty string means neither was available.
        double speed = SessionPresenter.getSession(this.page).getAverageSpeed();
        double dur = SessionPresenter.getSession(this.page).getDistance();
        String res = "";
        if (!Double.isNaN(speed))
            res = (new StringBuilder()).append(res).append(SessionPresenter.getContext(this.page).getFormatter().formatValue(speed, 2, 0, true)).toString();
        if (!Double.isNaN(dur))
        {
            if (!res.isEmpty())
                res = (new StringBuilder()).append(res).append("\n").toString();
            res = (new StringBuilder()).append(res).append(SessionPresenter.getContext(this.page).getFormatter().formatTime(dur)).toString();
        }
        return res;
    }

    @Override
    public final String getHint() {
        return SessionPresenter.getContext(this.page).getStrings().getString(10, 0x1f8, "");
    }

    @Override
    public final void execute(Object row) {
        // 0.0D / 0.0D evaluates to NaN, the same marker getDescription tests for.
        // Integer.MAX_VALUE fills the int argument.
        SessionPresenter.getNavigator(this.page).showSummary(AnalysisPresenter.create(SessionPresenter.getContext(this.page), SessionPresenter.isCompact(this.page), SessionPresenter.getSession(this.page), 0x7fffffff, (0.0D / 0.0D), (0.0D / 0.0D), null));
    }
}
