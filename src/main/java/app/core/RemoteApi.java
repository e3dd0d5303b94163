package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Client of the app's own web API: the home call, campaigns, products, login, registration and
 * password reset, and the track library's requests. Requests go out over the app's HTTP stack and
 * carry JSON through the app's mapper; each call returns a Task with the answer. AppInfoProvider
 * supplies the app's identity for the query of each request and for the home call.
 */
public abstract class RemoteApi {
    /**
     * Address of the app's server. The source does not name it; by default the replacement server
     * on this machine is asked (stubs/), and a run may point this setting elsewhere.
     */
    public static String serverUrl = "http://localhost:8642/";

    protected final AppContext app;
    private Scheduler scheduler;
    private HttpClient http;

    public RemoteApi(AppContext app) {
        this.app = app;
    }

    /** The query parameters that identify the app to the server. */
    public abstract Map<String, String> buildQueryParams(boolean includePrivate, boolean isUpgrade);

    /** Adds the app's own part to a home call. */
    public abstract void fillRequest(HomecallModels.HomecallRequest request);

    /** Opens the connection to the server. */
    public void start() {
        connection();
    }

    private synchronized HttpClient connection() {
        if (this.http == null) {
            this.scheduler = new Scheduler(this.app.getFileHelper(), true, "RemoteApi", false);
            this.http = this.app.createTrackSession(this.scheduler, 15000, 30000);
        }
        return this.http;
    }

    /**
     * Sends a request to a path of the server and reads its JSON answer as resultClass. The query
     * goes into the URL; a body, when given, is sent as JSON in a POST, else the request is a GET.
     * An answer other than 200 fails with an HttpError, no answer with an IOException
     * "NetworkError" (the text the app shows for it) caused by the network's error.
     */
    public final Task<Object> request(final String path, final Map<String, String> query, final Object body,
                                      final Class bodyClass, final Class resultClass) {
        final HttpClient client = connection();
        final BaseMapper mapper = this.app.getFileHelper().createResult();
        final HttpClient.HttpMethod method = body != null ? HttpClient.HttpMethod.POST : HttpClient.HttpMethod.GET;
        final URL url;
        try {
            url = new URL(serverUrl + path + queryString(query));
        } catch (IOException e) {
            return failed(e);
        }
        final byte[] content = body != null ? mapper.writeToBytes(body, bodyClass) : null;
        final Map<String, List<String>> headers = Collections.singletonMap("Accept", Collections.singletonList("application/json"));
        return client.execute(method, url, headers, "application/json", content, null, false).then(new Task.Continuation() {
            @Override
            public Object apply(Object value) throws Exception {
                final HttpClient.HttpResponse response = (HttpClient.HttpResponse) value;
                checkAnswer(response, method, url);
                return mapper.readFromBytes(response.body, resultClass);
            }
        });
    }

    private static void checkAnswer(HttpClient.HttpResponse response, HttpClient.HttpMethod method, URL url) throws IOException {
        if (response.statusCode == Integer.MAX_VALUE) {
            throw new IOException("NetworkError", response.error);
        }
        if (response.statusCode != 200) {
            throw new HttpError(method, url.toString(), response.statusCode);
        }
    }

    private Task<Object> failed(Exception error) {
        connection();
        final Task<Object> task = new Task<Object>(this.scheduler);
        task.error = error;
        task.completed = true;
        return task;
    }

    private static String queryString(Map<String, String> query) throws IOException {
        if (query == null || query.isEmpty()) {
            return "";
        }
        final StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            text.append(text.length() == 0 ? '?' : '&');
            text.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=');
            text.append(URLEncoder.encode(parameter.getValue() != null ? parameter.getValue() : "", "UTF-8"));
        }
        return text.toString();
    }

    /**
     * Tells the server which device, language and channels the app runs with. The answer is a
     * HomecallModels.HomecallResponse.
     */
    public final Task<Object> homecall(Set<Object> channels) {
        final HomecallModels.HomecallRequest request = new HomecallModels.HomecallRequest();
        request.languageCode = this.app.getLanguageCode();
        request.countryCode = this.app.getCountryCode();
        request.deviceBrand = this.app.getDeviceBrand();
        if (channels != null) {
            for (Object channel : channels) {
                final HomecallModels.Channel item = new HomecallModels.Channel();
                item.name = String.valueOf(channel);
                request.channels.add(item);
            }
        }
        fillRequest(request);
        return request("homecall", buildQueryParams(false, false), request, HomecallModels.HomecallRequest.class, HomecallModels.HomecallResponse.class);
    }

    /** The campaigns that the server runs; the answer is an ApiResult.CampaignsResponse. */
    public final Task<Object> loadCampaigns(boolean includePrivate, boolean isUpgrade) {
        return request("campaigns", buildQueryParams(includePrivate, isUpgrade), null, null, ApiResult.CampaignsResponse.class);
    }

    /** The products that the server offers; the answer is an ApiResult.ProductsResponse. */
    public final Task<Object> loadProducts(boolean includePrivate, boolean isUpgrade) {
        return request("products", buildQueryParams(includePrivate, isUpgrade), null, null, ApiResult.ProductsResponse.class);
    }

    /** An image at an address that the server named, as a PixelBuffer (BitmapWrapper). */
    public final Task<Object> loadImage(final String address) {
        final URL url;
        try {
            url = new URL(address);
        } catch (IOException e) {
            return failed(e);
        }
        return connection().execute(HttpClient.HttpMethod.GET, url, null, null, null, null, false).then(new Task.Continuation() {
            @Override
            public Object apply(Object value) throws Exception {
                final HttpClient.HttpResponse response = (HttpClient.HttpResponse) value;
                checkAnswer(response, HttpClient.HttpMethod.GET, url);
                final Bitmap bitmap = response.body != null ? BitmapFactory.decodeByteArray(response.body, 0, response.body.length) : null;
                if (bitmap == null) {
                    throw new IOException("Not an image: " + address);
                }
                return new BitmapWrapper(bitmap);
            }
        });
    }

    /**
     * Logs in; the answer is an ApiResult.StatusResponse. A Google login sends no password. On
     * success the run holds the account's server session.
     */
    public final Task<Object> login(final String email, String password, AccountSettings.AuthMethod method) {
        final ApiResult.LoginRequest request = new ApiResult.LoginRequest();
        request.languageCode = this.app.getLanguageCode();
        request.email = email;
        request.password = method == AccountSettings.AuthMethod.EmailPassword ? password : null;
        return request("auth/login", null, request, ApiResult.LoginRequest.class, ApiResult.StatusResponse.class).then(new Task.Mapper() {
            @Override
            public Object map(Object value) {
                if (((ApiResult.StatusResponse) value).success) {
                    RemoteApi.this.app.getAccountSettings().session = email;
                }
                return value;
            }
        });
    }

    /** Registers an account; the answer is an ApiResult.StatusResponse. */
    public final Task<Object> register(String screenName, String email, String password, AccountSettings.AuthMethod method) {
        final ApiResult.RegistrationRequest request = new ApiResult.RegistrationRequest();
        request.languageCode = this.app.getLanguageCode();
        request.screenName = screenName;
        request.email = email;
        request.password = method == AccountSettings.AuthMethod.EmailPassword ? password : null;
        return request("auth/register", null, request, ApiResult.RegistrationRequest.class, ApiResult.StatusResponse.class);
    }

    /** Answers of the cached requests by path and query, with the time they arrived. */
    private final Map<String, Object[]> cachedAnswers = new java.util.HashMap<String, Object[]>();

    /**
     * A GET of a path whose answer is kept for maxAgeSeconds: a kept answer is handed out again
     * unless forceReload asks the server anew. includePrivate adds the account's query parameters.
     */
    public final Task<Object> request(boolean forceReload, boolean includePrivate, final Class resultClass, String path,
                                      Map<String, String> query, final long maxAgeSeconds) {
        final Map<String, String> fullQuery = new java.util.LinkedHashMap<String, String>();
        if (query != null) {
            fullQuery.putAll(query);
        }
        final Map<String, String> extra = buildQueryParams(includePrivate, false);
        if (extra != null) {
            fullQuery.putAll(extra);
        }
        final String key = path + fullQuery;
        synchronized (cachedAnswers) {
            final Object[] kept = cachedAnswers.get(key);
            if (!forceReload && kept != null && System.currentTimeMillis() - (Long) kept[0] < maxAgeSeconds * 1000L) {
                return done(kept[1]);
            }
        }
        return request(path, fullQuery, null, null, resultClass).then(new Task.Continuation() {
            @Override
            public Object apply(Object value) {
                synchronized (cachedAnswers) {
                    cachedAnswers.put(key, new Object[] {System.currentTimeMillis(), value});
                }
                return value;
            }
        });
    }

    /**
     * The online library's tracks around a position (scaled coordinates, degrees times 6E06); the
     * answer is an ApiResponses.TracksPayload. includePrivate also asks for the account's own
     * tracks that are not yet reviewed.
     */
    public final Task<Object> findNearby(boolean includePrivate, double latitude, double longitude) {
        final Map<String, String> query = new java.util.LinkedHashMap<String, String>();
        query.put("latitude", Long.toString(Math.round(latitude)));
        query.put("longitude", Long.toString(Math.round(longitude)));
        query.put("private", Boolean.toString(includePrivate));
        return request("track/nearby", query, null, null, ApiResponses.TracksPayload.class);
    }

    /** One track of the online library by its id; the answer is an ApiResponses.TrackPayload. */
    public final Task<Object> findById(long id) {
        return request("track/get", java.util.Collections.singletonMap("id", Long.toString(id)), null, null, ApiResponses.TrackPayload.class);
    }

    /** Loads a library track for the track editor; the answer is an ApiResponses.TrackPayload. */
    public final Task<Object> loadTrack(long id) {
        return findById(id);
    }

    /** Asks the server to reset the password of an e-mail address; the answer is an ApiResult.StatusResponse. */
    public final Task<Object> resetPassword(String email) {
        final ApiResult.LanguageEmailRequest request = new ApiResult.LanguageEmailRequest();
        request.languageCode = this.app.getLanguageCode();
        request.email = email;
        return request("auth/reset-password", null, request, ApiResult.LanguageEmailRequest.class, ApiResult.StatusResponse.class);
    }

    /**
     * Makes sure that the run holds the account's server session before a request that needs it,
     * logging in again with the kept account when it does not. Without a logged-in account the task
     * fails with FileNotLoggedInException when required, else it completes with null and the
     * request goes out without a session.
     */
    public final Task<Object> ensureLoggedIn(boolean required) {
        final AccountSettings account = this.app.getAccountSettings();
        if (!account.loggedIn) {
            return required ? failed(new FileNotLoggedInException()) : done(null);
        }
        if (account.email != null && account.email.equals(account.session)) {
            return done(account.session);
        }
        return login(account.email, account.password, account.authMethod).then(new Task.Continuation() {
            @Override
            public Object apply(Object value) throws Exception {
                if (!((ApiResult.StatusResponse) value).success) {
                    throw new FileNotLoggedInException();
                }
                return account.session;
            }
        });
    }

    private Task<Object> done(Object value) {
        connection();
        final Task<Object> task = new Task<Object>(this.scheduler);
        task.result = value;
        task.completed = true;
        return task;
    }

    /**
     * Address of the video of an example session on the server; internal asks for the copy meant
     * for the device's internal storage.
     */
    public static String exampleVideoUrl(String filename, boolean internal) {
        final Map<String, String> query = new TreeMap<>();
        query.put("internal", Boolean.toString(internal));
        try {
            return serverUrl + "example/" + URLEncoder.encode(filename, "UTF-8") + queryString(query);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
