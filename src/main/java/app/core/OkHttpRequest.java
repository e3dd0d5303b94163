package app.core;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One HTTP request of NetworkHttpStack, run on the task's worker with OkHttp. Its outcome is an
 * HttpClient.HttpResponse: the status code and body, or status Integer.MAX_VALUE with the error when
 * no response came. Cookies that a host sets are kept in the shared cookie store, by host, and sent
 * back to it.
 */
final class OkHttpRequest extends AbstractTask<HttpClient.HttpResponse> {
    private final OkHttpClient client;
    private final HttpClient.HttpMethod method;
    private final URL url;
    private final Map<String, List<String>> headers;
    private final String contentType;
    private final byte[] content;
    private final StringCache cookieStore;
    private volatile Call call;

    /**
     * contentType and content are the body of a POST (content null: an empty body). The
     * multipartBoundary of HttpClient.execute is passed by no caller and not used.
     */
    OkHttpRequest(OkHttpClient client, HttpClient.HttpMethod method, URL url, Map<String, List<String>> headers,
                  String contentType, byte[] content, String multipartBoundary, StringCache cookieStore) {
        this.client = client;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.contentType = contentType;
        this.content = content;
        this.cookieStore = cookieStore;
    }

    @Override
    public final void execute() {
        final Request.Builder builder = new Request.Builder().url(this.url);
        if (this.headers != null) {
            for (Map.Entry<String, List<String>> header : this.headers.entrySet()) {
                for (String value : header.getValue()) {
                    builder.addHeader(header.getKey(), value);
                }
            }
        }
        final String host = this.url.getHost();
        final String cookies = this.cookieStore.get(host);
        if (cookies != null) {
            builder.header("Cookie", cookies);
        }
        switch (this.method) {
            case POST:
                final MediaType type = this.contentType != null ? MediaType.parse(this.contentType) : null;
                builder.post(RequestBody.create(type, this.content != null ? this.content : new byte[0]));
                break;
            case DELETE:
                builder.delete();
                break;
            default:
                builder.get();
                break;
        }
        this.call = this.client.newCall(builder.build());
        HttpClient.HttpResponse outcome;
        try (Response response = this.call.execute()) {
            keepCookies(host, response.headers("Set-Cookie"));
            final ResponseBody body = response.body();
            outcome = new HttpClient.HttpResponse(response.code(), body != null ? body.bytes() : null, null);
        } catch (IOException e) {
            outcome = new HttpClient.HttpResponse(Integer.MAX_VALUE, null, e);
        }
        finish(outcome, null);
    }

    @Override
    public final void stopWorker() {
        final Call running = this.call;
        if (running != null) {
            running.cancel();
        }
    }

    /**
     * Merges the name=value part of each Set-Cookie header into the host's cookies; a cookie set
     * again replaces its old value.
     */
    private void keepCookies(String host, List<String> setCookies) {
        if (setCookies.isEmpty()) {
            return;
        }
        final Map<String, String> cookies = new java.util.LinkedHashMap<>();
        final String stored = this.cookieStore.get(host);
        if (stored != null) {
            for (String pair : stored.split("; ")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        for (String setCookie : setCookies) {
            final String pair = setCookie.split(";", 2)[0].trim();
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        final StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (joined.length() > 0) {
                joined.append("; ");
            }
            joined.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        this.cookieStore.set(host, joined.toString());
    }
}
