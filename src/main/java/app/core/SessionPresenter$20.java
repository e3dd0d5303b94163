package app.core;

public final class SessionPresenter$20 extends MenuItem2 {
    private SessionPresenter page;

    public SessionPresenter$20(SessionPresenter sessionpresenter) {
        this.page = sessionpresenter;
    }


    @Override
    public final void execute(Object item) {
            // Passes the chosen item straight to the view.
            SessionPresenter.getView(page).setItem(item);
    }
}
