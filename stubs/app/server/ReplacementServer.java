// Stand-in for the app's own web server (not the app's code and not reachable): a small HTTP
// server on this machine (default http://localhost:8642/, RemoteApi.serverUrl) that answers the
// requests the app sends. It keeps the online track library: tags ("tag/list"), the library's
// tracks ("track/library"), tracks near a position ("track/nearby"), one track ("track/get") and
// submitted tracks ("track/submit", kept in review until reviewed). Other areas add their paths
// with handle(path, handler). Nothing is kept on disk.
package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReplacementServer {
    /** Answers one path: gets the query and the posted JSON body (null for a GET); a byte[] answer is sent as it is. */
    public interface Handler {
        Object answer(Map<String, String> query, JSONObject body) throws JSONException;
    }

    public static final int DEFAULT_PORT = 8642;
    private static ReplacementServer running;

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> tags = new LinkedHashMap<>();
    private final Map<Long, JSONObject> tracks = new LinkedHashMap<>();
    private long nextTrackId = 1000L;
    private HttpServer server;

    public ReplacementServer() {
        handle("tag/list", (query, body) -> {
            synchronized (this) {
                return new JSONObject().put("tags", new JSONArray(new ArrayList<>(tags.values())));
            }
        });
        handle("track/library", (query, body) -> {
            synchronized (this) {
                return new JSONObject().put("tracks", new JSONArray(new ArrayList<>(tracks.values())));
            }
        });
        handle("track/get", (query, body) -> {
            synchronized (this) {
                JSONObject track = tracks.get(Long.parseLong(query.get("id")));
                if (track == null) {
                    throw new IllegalArgumentException("no track " + query.get("id"));
                }
                return new JSONObject().put("track", track);
            }
        });
        handle("track/nearby", (query, body) -> {
            double latitude = Double.parseDouble(query.get("latitude"));
            double longitude = Double.parseDouble(query.get("longitude"));
            List<JSONObject> near = new ArrayList<>();
            synchronized (this) {
                for (JSONObject track : tracks.values()) {
                    if (distanceMetres(track, latitude, longitude) <= NEARBY_METRES) {
                        near.add(track);
                    }
                }
            }
            return new JSONObject().put("tracks", new JSONArray(near));
        });
        handle("track/submit", (query, body) -> {
            JSONObject track = body.getJSONObject("track");
            long id;
            synchronized (this) {
                id = nextTrackId++;
                // A submitted track gets the library's id and waits for review (status 1).
                track.put("id", id);
                track.put("reviewStatus", 1);
                track.put("isTrapsLocked", true);
                tracks.put(id, track);
            }
            return new JSONObject().put("success", true).put("newTrackId", id);
        });
        account = AccountEndpoints.install(this);
    }

    /** The account, campaign, product and home-call paths (AccountEndpoints). */
    public final AccountEndpoints account;

    /** Tracks whose centre lies within this distance of the asked position are near it. */
    static final double NEARBY_METRES = 50000.0d;

    /** The server on the default port, started on first use. */
    public static synchronized ReplacementServer startDefault() throws IOException {
        if (running == null) {
            ReplacementServer server = new ReplacementServer();
            server.start(DEFAULT_PORT);
            running = server;
        }
        return running;
    }

    public void handle(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public synchronized void addTag(long id, String name) throws JSONException {
        tags.put(id, new JSONObject().put("id", id).put("name", name));
    }

    /** Puts a track into the library (a JSON object as the app writes a track); returns its id. */
    public synchronized long addTrack(JSONObject track) throws JSONException {
        long id = track.has("id") ? track.getLong("id") : nextTrackId++;
        track.put("id", id);
        tracks.put(id, track);
        return id;
    }

    /** The library's tracks, the submitted ones included. */
    public synchronized List<JSONObject> getTracks() {
        return new ArrayList<>(tracks.values());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The port that the server listens on (start(0) takes a free one). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        synchronized (ReplacementServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
            Handler handler = handlers.get(path);
            if (handler == null) {
                status = 404;
                answer = new byte[0];
            } else {
                JSONObject body = null;
                if ("POST".equals(exchange.getRequestMethod())) {
                    String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                }
                Object value = handler.answer(parseQuery(exchange.getRequestURI().getRawQuery()), body);
                // bytes (an image) go out as they are, anything else as its JSON text
                answer = value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                query.put(key, value);
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Metres from a position (degrees times 6E06) to a track's centre: its own centre, else the
     * middle of its traps' centres; infinite when it has none.
     */
    static double distanceMetres(JSONObject track, double latitude, double longitude) throws JSONException {
        double lat = track.optInt("centerLatitude", Integer.MAX_VALUE);
        double lon = track.optInt("centerLongitude", Integer.MAX_VALUE);
        if (lat == Integer.MAX_VALUE || lon == Integer.MAX_VALUE) {
            JSONArray traps = track.optJSONArray("traps");
            double sumLat = 0, sumLon = 0;
            int count = 0;
            for (int i = 0; traps != null && i < traps.length(); i++) {
                JSONObject trap = traps.getJSONObject(i);
                int tLat = trap.optInt("centerLatitude", Integer.MAX_VALUE);
                int tLon = trap.optInt("centerLongitude", Integer.MAX_VALUE);
                if (tLat != Integer.MAX_VALUE && tLon != Integer.MAX_VALUE) {
                    sumLat += tLat;
                    sumLon += tLon;
                    count++;
                }
            }
            if (count == 0) {
                return Double.POSITIVE_INFINITY;
            }
            lat = sumLat / count;
            lon = sumLon / count;
        }
        double p1 = Math.toRadians(latitude / 6E06), p2 = Math.toRadians(lat / 6E06);
        double dp = p2 - p1, dl = Math.toRadians((lon - longitude) / 6E06);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0d * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
