package app.core;

final class VideoSessionPresenter$5 implements Task.Continuation {
    private VideoSessionPresenter presenter;
    private ApiSession source;

    VideoSessionPresenter$5(VideoSessionPresenter presenter, ApiSession source) {
        this.presenter = presenter;
        this.source = source;
    }

    @Override
    public final Object apply(Object client) {
        ApiSession.OpResult result = (ApiSession.OpResult) client;

        // Rebuilds unless there was nothing to close. Without a source, it returns an already
        // completed request with a null result so the chain can continue.
        if (result != ApiSession.OpResult.NothingToClose) {
            presenter.refreshItems();
        }

        if (source != null) {
            return source.getMetadataList();
        }
        else {
            // Already completed request with an empty result.
            Task finished = new Task<>(presenter.app.getLogSessionManager().executor);
            finished.result = null;
            finished.completed = true;
            return finished;
        }
    }
}
