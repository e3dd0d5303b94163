/*
 * Maps an HTTP response into a finished Task for PlaylistFetcher. A 200 with a body yields the
 * body and a 404 yields null. Any other outcome yields null when empty responses are allowed, and
 * an AppException otherwise.
 */
package app.core;

import java.net.URL;

final class FetchResultMapper implements Task.Continuation {
    private PlaylistFetcher fetcher;
    private URL url;
    /**
     * PlaylistFetcher passes true for immediate fetches and false for queued ones.
     */
    private boolean allowEmptyResponse;

    FetchResultMapper(PlaylistFetcher playlistFetcher, URL url, boolean z) {
        this.fetcher = playlistFetcher;
        this.url = url;
        this.allowEmptyResponse = z;
    }

    @Override
    public final Object apply(Object obj) {
        HttpClient.HttpResponse httpResponse = (HttpClient.HttpResponse) obj;
        Task task;
        // A null response fails the first two tests and falls through to the allowEmptyResponse
        // choice. For example, a 500 becomes a null result when empty responses are allowed and an
        // error when they are not.
        if (httpResponse != null && httpResponse.statusCode == 200 && httpResponse.body != null) {
            task = new Task<>(this.fetcher.requestQueue);
            // Each branch sets result or error before completed, so the returned task is already
            // done.
            task.result = httpResponse.body;
            task.completed = true;
        } else if (httpResponse != null && httpResponse.statusCode == 404) {
            task = new Task<>(this.fetcher.requestQueue);
            task.result = null;
            task.completed = true;
        } else if (this.allowEmptyResponse) {
            task = new Task<>(this.fetcher.requestQueue);
            task.result = null;
            task.completed = true;
        } else {
            AppException failure = new AppException();
            task = new Task<>(this.fetcher.requestQueue);
            task.error = failure;
            task.completed = true;
        }
        return task;
    }
}
