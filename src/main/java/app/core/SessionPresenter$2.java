package app.core;

import java.util.Locale;

public final class SessionPresenter$2 extends BaseInfoSource {
    private SessionPresenter page;

    public SessionPresenter$2(SessionPresenter sessionpresenter) {
        this.page = sessionpresenter;
    }

    @Override
    public final String getDescription() {
        int count = SessionPresenter.getSession(page).countComplete();
        String res;
        // Gives "<count> <plural word>\n<size>", for example 3 items give "3 " plus the plural
        // word, a newline and the formatted byte sum. Locale.US keeps the digits ASCII.
        if (count > 0)
            res = (new StringBuilder()).append((new StringBuilder()).append((new StringBuilder()).append(String.format(Locale.US, "%d %s\n", new Object[]
                            {
                                Integer.valueOf(count), SessionPresenter.getContext(page).getFormatter().formatPlural(40, count)
                            }
                    )).append(SessionPresenter.getContext(page).getFormatter().formatSize(SessionPresenter.getSession(page).sumCompleteBytes())).toString()).toString()).toString();
        else
            res = SessionPresenter.getContext(page).getStrings().getString(10, 0x1f9, "");
        return res;
    }

    @Override
    public final String getHint() {
        String res;
        // Without complete items there is no hint, and the description shows the fallback string
        // instead.
        if (SessionPresenter.getSession(page).countComplete() > 0)
            res = SessionPresenter.getContext(page).getStrings().getString(10, 0x1fa, "");
        else
            res = null;
        return res;
    }

    @Override
    public final boolean isVisible() {
           // Visible while the navigator is busy, or when both advanced and compact are set.
           return SessionPresenter.getNavigator(page).isBusy() || (SessionPresenter.isAdvanced(page) && SessionPresenter.isCompact(page));
    }


    @Override
    public final void execute(Object row) {
        VideoSessionPresenter.Params params = VideoSessionPresenter.createArgs(SessionPresenter.getContext(page), SessionPresenter.isCompact(page), SessionPresenter.getSession(page).data.directory, false);
        SessionPresenter.getNavigator(page).applyPreference(params);
    }

}
