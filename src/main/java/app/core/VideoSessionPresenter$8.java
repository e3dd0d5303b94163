package app.core;

final class VideoSessionPresenter$8 implements Task.ResultCallback {
    private VideoSessionPresenter presenter;

    VideoSessionPresenter$8(VideoSessionPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Rebuilds the list whenever the request finishes, including on error.
     */
    @Override
    public final void onResult(Object client, Exception error) {
        presenter.refreshItems();
    }
}
