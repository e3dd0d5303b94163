/*
 * Fetches a URL's bytes over HTTP and returns a Task. The constructor builds a Scheduler first and
 * hands it to createTrackSession, so the HTTP client and the tasks built here share that queue.
 * fetch either runs the GET at once or wraps it in a WorkerTask for the queue, and
 * FetchResultMapper turns each response into the result.
 */
package app.core;

import java.net.MalformedURLException;
import java.net.URL;

public class PlaylistFetcher {
    static final String TAG = PlaylistFetcher.class.getSimpleName();
    public final Scheduler requestQueue;
    public final HttpClient networkClient;

    public PlaylistFetcher(ResourceHub resourceHub, int i, int i2) {
        this.requestQueue = new Scheduler(resourceHub.config.getFileHelper(), true, TAG, false);
        // Depends on requestQueue having been assigned on the line before.
        this.networkClient = resourceHub.config.createTrackSession(this.requestQueue, i, i2);
    }

    /** Closes the HTTP client, then the request queue. */
    public final void close() {
        this.networkClient.close();
        this.requestQueue.close();
    }

    public final Task<byte[]> fetch(String str, boolean z, int i, int i2) {
        Task task;
        try {
            URL url = new URL(str);
            if (z) {
                // Immediate path: the request starts now, and FetchResultMapper is told to accept
                // empty results, so failures other than a 200 with a body become null.
                task = this.networkClient.execute(HttpClient.HttpMethod.GET, url, null, null, null, null, true).then(new FetchResultMapper(this, url, true));
            } else {
                final PlaylistFetcher playlistFetcher = this;
                Task.Supplier supplier = new Task.Supplier() {
                    @Override
                    public final Object get() {
                        return playlistFetcher.networkClient.execute(HttpClient.HttpMethod.GET, url, null, null, null, null, true).then(new FetchResultMapper(playlistFetcher, url, false));
                    }
                };
                // Deferred path: nothing is sent until the WorkerTask runs the supplier. i and i2
                // go to the WorkerTask unchanged, and that mapper turns failures other than 404
                // into errors.
                WorkerTask worker = new WorkerTask<>(this.requestQueue, supplier, i, i2);
                task = new Task<>(this.requestQueue);
                task.action = worker;
            }
        } catch (MalformedURLException e) {
            // An unparseable URL gives an already-failed task holding the MalformedURLException
            // instead of throwing.
            task = new Task<>(this.requestQueue);
            task.error = e;
            task.completed = true;
        }
        return task;
    }
}
