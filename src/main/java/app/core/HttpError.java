package app.core;

import java.io.IOException;

/**
 * An HTTP request that did not succeed: its method, its URL and the status code that came back
 * (0 when no response came).
 */
public final class HttpError extends IOException {
    public final HttpClient.HttpMethod method;
    public final String url;
    public final int statusCode;

    public HttpError(HttpClient.HttpMethod method, String url, int statusCode) {
        super(method + " " + url + ": HTTP " + statusCode);
        this.method = method;
        this.url = url;
        this.statusCode = statusCode;
    }
}
