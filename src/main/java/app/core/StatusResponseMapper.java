/*
 * Turns response bytes into a Task of Boolean by reading the "status" field of a JSON object. A
 * status of 0, or no status field at all, means success. Any other outcome depends on lenient: it
 * gives FALSE when lenient is set and an AppException when it is not.
 */
package app.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusResponseMapper implements Task.Continuation {
    private PlaylistFetcher fetcher;
    private boolean lenient;

    public StatusResponseMapper(PlaylistFetcher playlistFetcher, boolean z) {
        this.fetcher = playlistFetcher;
        this.lenient = z;
    }

    @Override
    public final Object apply(Object obj) {
        return mapStatus((byte[]) obj);
    }

    private Task<Boolean> mapStatus(byte[] bArr) {
        Task task;
        try {
            boolean z = false;
            // Null bytes, such as a null result from an earlier step, count as not successful and
            // follow the lenient rule.
            if (bArr != null) {
                String str = new String(bArr, "UTF-8");
                // optInt falls back to 0 when the field is absent, so {} counts as success while
                // {"status":2} does not.
                if (new JSONObject(str).optInt("status", 0) == 0) {
                    z = true;
                }
            }
            if (z) {
                task = new Task<>(this.fetcher.requestQueue);
                task.result = Boolean.TRUE;
                task.completed = true;
            } else if (!this.lenient) {
                task = new Task<>(this.fetcher.requestQueue);
                task.error = new AppException();
                task.completed = true;
            } else {
                task = new Task<>(this.fetcher.requestQueue);
                task.result = Boolean.FALSE;
                task.completed = true;
            }
        } catch (UnsupportedEncodingException | JSONException e) {
            Throwable error = e;
            if (error != null) {
                StringWriter writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                error.printStackTrace(printWriter);
                printWriter.flush();
            }
            task = new Task<>(this.fetcher.requestQueue);
            task.error = new AppException();
            task.completed = true;
        }
        return task;
    }
}
