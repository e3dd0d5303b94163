package app.core;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One HTTP request of a GoPro command chain. When run it sends the request and hands the response
 * (HttpClient.HttpResponse) to resultCallback, which decides whether the chain goes on to next,
 * retries, or ends through callback. A URL that cannot be parsed answers with status
 * Integer.MAX_VALUE and the error, as a failed transfer does.
 */
public final class GoProRequest extends ChainedTask {
    private final HttpClient client;
    private final HttpClient.HttpMethod method;
    /** The address requested; a chain walking several addresses changes it between runs. */
    public String url;
    public Task.ResultCallback resultCallback;

    public GoProRequest(HttpClient client, HttpClient.HttpMethod method, String url) {
        super(3);
        this.client = client;
        this.method = method;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            client.execute(method, new URL(url), null, null, null, null, true).subscribe(resultCallback);
        } catch (MalformedURLException e) {
            if (resultCallback != null) {
                resultCallback.onResult(new HttpClient.HttpResponse(Integer.MAX_VALUE, null, e), null);
            }
        }
    }
}
