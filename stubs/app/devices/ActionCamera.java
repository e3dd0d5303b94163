// Stand-in for an action camera reached over Wi-Fi (a device, not rebuilt): serves the camera's HTTP
// interface on this machine (127.0.0.1) at the two ports the app's code uses, control on port 80
// and media on port 8080. Its memory card is a folder on this machine (DCIM/<folder>/<file>).
// Control: gp/gpControl/info (model, its network, serial number, MAC), gp/gpControl (the settings it offers),
// gp/gpControl/status (recording, recording time, remaining time, clock, current settings),
// command/shutter?p=1|0 (start, stop recording: stopping writes the recorded file to the card),
// setting/<id>/<value>, execute?p1=gpStream&c1=restart|stop (preview stream), other commands.
// Media: gp/gpMediaList (the card's files), gp/gpMediaMetadata?p=<folder>/<file>&t=videoinfo
// (duration read from the file's mvhd box, size), videos/DCIM/<folder>/<file> (the file).
// Everything asked is kept in order (requests()).
package app.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public final class ActionCamera {
    public static final int CONTROL_PORT = 80;
    public static final int MEDIA_PORT = 8080;

    private final File card;
    private final String network;
    private final Map<Integer, Integer> settings = new TreeMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer control;
    private HttpServer media;
    private long recordingSince = Long.MAX_VALUE;
    private boolean streaming;
    private int nextFile = 1;

    /** A camera serving the named Wi-Fi network, whose memory card is the given folder. */
    public ActionCamera(File card, String network) {
        this.card = card;
        this.network = network;
        settings.put(2, 9);
        settings.put(3, 8);
        settings.put(57, 0);
        settings.put(68, 0);
    }

    public void start() throws IOException {
        control = HttpServer.create(new InetSocketAddress("127.0.0.1", CONTROL_PORT), 0);
        control.createContext("/", this::control);
        control.setExecutor(Executors.newCachedThreadPool());
        control.start();
        media = HttpServer.create(new InetSocketAddress("127.0.0.1", MEDIA_PORT), 0);
        media.createContext("/", this::media);
        media.setExecutor(Executors.newCachedThreadPool());
        media.start();
    }

    public void stop() {
        if (control != null) {
            control.stop(0);
        }
        if (media != null) {
            media.stop(0);
        }
    }

    public synchronized boolean isRecording() {
        return recordingSince != Long.MAX_VALUE;
    }

    public synchronized boolean isStreaming() {
        return streaming;
    }

    public synchronized int setting(int id) {
        return settings.get(id);
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void control(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Object answer;
        try {
            synchronized (this) {
                requests.add(exchange.getRequestURI().toString());
                answer = controlAnswer(path, query);
            }
        } catch (JSONException | RuntimeException e) {
            answer = null;
        }
        reply(exchange, answer == null ? 404 : 200, answer == null ? new byte[0]
                : answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object controlAnswer(String path, Map<String, String> query) throws JSONException, IOException {
        if (path.equals("/gp/gpControl/info")) {
            return new JSONObject().put("info", new JSONObject().put("model_name", "HERO")
                    .put("ap_ssid", network).put("serial_number", "C3000000000001").put("ap_mac", "d6d919a0b1c2"));
        }
        if (path.equals("/gp/gpControl")) {
            return schema();
        }
        if (path.equals("/gp/gpControl/status")) {
            return status();
        }
        if (path.equals("/gp/gpControl/command/shutter")) {
            shutter("1".equals(query.get("p")));
            return new JSONObject();
        }
        if (path.startsWith("/gp/gpControl/setting/")) {
            String[] parts = path.substring("/gp/gpControl/setting/".length()).split("/");
            settings.put(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            return new JSONObject();
        }
        if (path.equals("/gp/gpControl/execute") && "gpStream".equals(query.get("p1"))) {
            streaming = "restart".equals(query.get("c1"));
            return new JSONObject();
        }
        if (path.startsWith("/gp/gpControl/command/")) {
            return new JSONObject();
        }
        return null;
    }

    /** The modes and settings offered: video mode with its resolutions and frame rates. */
    private static JSONObject schema() throws JSONException {
        JSONArray resolutions = new JSONArray()
                .put(option("1080", 9)).put(option("720", 12));
        JSONArray rates = new JSONArray()
                .put(option("30", 8)).put(option("60", 5));
        JSONArray videoSettings = new JSONArray()
                .put(new JSONObject().put("id", 2).put("path_segment", "resolution").put("display_name", "Resolution")
                        .put("options", resolutions))
                .put(new JSONObject().put("id", 3).put("path_segment", "fps").put("display_name", "Frames Per Second")
                        .put("options", rates));
        return new JSONObject()
                .put("commands", new JSONArray())
                .put("modes", new JSONArray().put(new JSONObject().put("path_segment", "video")
                        .put("display_name", "Video").put("value", 0).put("settings", videoSettings)))
                .put("filters", new JSONArray());
    }

    private static JSONObject option(String name, int value) throws JSONException {
        return new JSONObject().put("display_name", name).put("value", value);
    }

    private JSONObject status() throws JSONException {
        long now = System.currentTimeMillis();
        boolean recording = isRecording();
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(now);
        String date = String.format("%%%x%%%x%%%x%%%x%%%x%%%x", clock.get(Calendar.YEAR) - 2000,
                clock.get(Calendar.MONTH) + 1, clock.get(Calendar.DAY_OF_MONTH), clock.get(Calendar.HOUR_OF_DAY),
                clock.get(Calendar.MINUTE), clock.get(Calendar.SECOND));
        JSONObject status = new JSONObject()
                .put("6", 0)
                .put("8", 0)
                .put("10", recording ? 1 : 0)
                .put("13", recording ? (now - recordingSince) / 1000 : 0)
                .put("33", 0)
                .put("35", 7200)
                .put("40", date)
                .put("44", 1);
        JSONObject current = new JSONObject();
        for (Map.Entry<Integer, Integer> setting : settings.entrySet()) {
            current.put(String.valueOf(setting.getKey()), setting.getValue());
        }
        return new JSONObject().put("status", status).put("settings", current);
    }

    /** Starts recording, or stops it and writes the recorded file. */
    private void shutter(boolean record) throws IOException {
        if (record && recordingSince == Long.MAX_VALUE) {
            recordingSince = System.currentTimeMillis();
        } else if (!record && recordingSince != Long.MAX_VALUE) {
            File folder = new File(new File(card, "DCIM"), "100GOPRO");
            folder.mkdirs();
            File file;
            do {
                file = new File(folder, String.format("GOPR%04d.MP4", nextFile++));
            } while (file.exists());
            long duration = System.currentTimeMillis() - recordingSince;
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(movie(duration));
            }
            file.setLastModified(recordingSince);
            recordingSince = Long.MAX_VALUE;
        }
    }

    /** A movie file with no samples that says how long it is (ms): ftyp, moov/mvhd, mdat. */
    public static byte[] movie(long durationMs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(16);
        out.writeBytes("ftypisom");
        out.writeInt(0);
        out.writeInt(8 + 8 + 100);
        out.writeBytes("moov");
        out.writeInt(8 + 100);
        out.writeBytes("mvhd");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1000);
        out.writeInt((int) durationMs);
        out.write(new byte[80]);
        out.writeInt(8);
        out.writeBytes("mdat");
        return bytes.toByteArray();
    }

    private void media(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        synchronized (this) {
            requests.add(exchange.getRequestURI().toString());
        }
        byte[] body = null;
        try {
            if (path.equals("/gp/gpMediaList")) {
                body = mediaList().toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/gp/gpMediaMetadata") && "videoinfo".equals(query.get("t"))) {
                File file = new File(new File(card, "DCIM"), query.get("p"));
                if (file.isFile()) {
                    body = new JSONObject().put("dur", durationSeconds(file)).put("s", file.length())
                            .toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith("/videos/DCIM/")) {
                File file = new File(new File(card, "DCIM"), path.substring("/videos/DCIM/".length()));
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                }
            }
        } catch (JSONException e) {
            body = null;
        }
        reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
    }

    /**
     * The card's files by folder: name (n), byte size (mod), start time in the camera's local
     * seconds (ls) and the size of the low-resolution copy (s, 0: none), as the app reads them.
     */
    private JSONObject mediaList() throws JSONException {
        JSONArray folders = new JSONArray();
        File[] dirs = new File(card, "DCIM").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                File[] files = dir.listFiles();
                if (files == null) {
                    continue;
                }
                JSONArray list = new JSONArray();
                for (File file : files) {
                    long local = file.lastModified() + TimeZone.getDefault().getOffset(file.lastModified());
                    File lowRes = new File(dir, file.getName().replaceFirst("\\.[^.]*$", ".LRV"));
                    if (!file.getName().endsWith(".LRV")) {
                        list.put(new JSONObject().put("n", file.getName()).put("mod", file.length())
                                .put("ls", local / 1000).put("s", lowRes.length()));
                    }
                }
                folders.put(new JSONObject().put("d", dir.getName()).put("fs", list));
            }
        }
        return new JSONObject().put("id", "1").put("media", folders);
    }

    /** The duration in whole seconds from the movie header (mvhd), 0 when there is none. */
    static long durationSeconds(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long end = in.length();
            long position = 0;
            while (position + 8 <= end) {
                in.seek(position);
                long size = in.readInt() & 0xffffffffL;
                String type = readType(in);
                if (type.equals("moov")) {
                    position += 8;
                    end = Math.min(end, position - 8 + size);
                    continue;
                }
                if (type.equals("mvhd")) {
                    in.skipBytes(12);
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = in.readInt() & 0xffffffffL;
                    return timescale == 0 ? 0 : duration / timescale;
                }
                if (size < 8) {
                    break;
                }
                position += size;
            }
        }
        return 0;
    }

    private static String readType(RandomAccessFile in) throws IOException {
        byte[] type = new byte[4];
        in.readFully(type);
        return new String(type, StandardCharsets.US_ASCII);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new TreeMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
