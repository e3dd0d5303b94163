package app.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import app.core.CacheEntry;
import app.core.ChannelMap;
import app.core.DataSeries;
import app.core.Device;
import app.core.ItemList2;
import app.core.RecordBuffer;
import app.core.SortableEntry;
import app.core.UnitTable;
import app.core.Update;

/**
 * Stand-in for the session store of the app's native engine (the ValriNiaEngine library, which is
 * not in the source): plain Java, no native code. It keeps the records handed to it in the
 * session directory (channel2_records.bin), reads them back, derives time (20), distance (2) and
 * position (44, 45) from them, reports the crossings of the lines it is configured with as status
 * entries, and answers the statistics, channel and series reads of its callers.
 */
public final class SessionEngine extends CacheEntry {

    static final String FILE_NAME = "channel2_records.bin";
    static final String KEY_PREFIX = "channel2_";
    static final int NONE = Integer.MAX_VALUE;

    /** One sample of a stream: its time (s from the origin), distance (m) and values by code. */
    static final class Sample {
        double time;
        double distance;
        final Map<Integer, Double> values = new HashMap<>();

        double get(int code) {
            if (code == 20) return time;
            if (code == 2) return distance;
            Double value = values.get(code);
            return value != null ? value : Double.NaN;
        }
    }

    /** The samples of one device and sub-device, in time order. */
    static final class Stream {
        final int deviceId;
        final int subDeviceId;
        final int type;
        final List<Sample> samples = new ArrayList<>();
        /** The codes that its samples carry (besides 1 and 20), and 2 once it has a distance. */
        final TreeSet<Integer> codes = new TreeSet<>();
        /** onAxis's lists by axis, until the next sample. */
        final Map<Integer, List<Sample>> axes = new HashMap<>();

        Stream(int deviceId, int subDeviceId, int type) {
            this.deviceId = deviceId;
            this.subDeviceId = subDeviceId;
            this.type = type;
        }
    }

    /** A line (or point) of a track, as configure hands it in an Update. */
    static final class Line {
        long id;
        int trapIndex;
        boolean point;
        double x1, y1, x2, y2;
        double radius;
        double bearing;
        boolean oneWay;
    }

    private File file;
    private OutputStream out;
    private long origin = Long.MAX_VALUE;
    private long dataSize;
    private final TreeMap<Long, Stream> streams = new TreeMap<>();
    private final TreeMap<Integer, List<Line>> lines = new TreeMap<>();
    private final List<Integer> rescans = new ArrayList<>();
    private ItemList2 pending;
    private SessionLink link;
    /** The profile's formula channels (device << 32 | channel); their values arrive computed. */
    private final Set<Long> formulas = new HashSet<>();

    // ---- opening, recording and closing

    @Override
    public synchronized boolean loadTrack(String directory, boolean record) {
        File dir = new File(directory);
        if (record && !dir.isDirectory() && !dir.mkdirs()) return false;
        File[] files = dir.listFiles();
        if (files == null) return false;
        Arrays.sort(files);
        for (File each : files) {
            if (each.isFile() && each.getName().startsWith(KEY_PREFIX)) {
                try (InputStream in = new FileInputStream(each)) {
                    readRecords(in);
                } catch (IOException e) {
                    return false;
                }
            }
        }
        this.file = new File(dir, FILE_NAME);
        if (record) {
            try {
                out = new DataOutputStream(new FileOutputStream(file, true));
            } catch (IOException e) {
                return false;
            }
            return true;
        }
        return !streams.isEmpty();
    }

    private void readRecords(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        while (true) {
            int length;
            try {
                length = in.readInt();
            } catch (EOFException end) {
                return;
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            add(new RecordBuffer(bytes));
        }
    }

    @Override
    public synchronized void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    @Override
    public synchronized RecordBuffer computeRoute(RecordBuffer record, boolean live) {
        if (out != null) {
            try {
                ((DataOutputStream) out).writeInt(record.size);
                out.write(record.bytes, 0, record.size);
                out.flush();
            } catch (IOException e) {
                return null;
            }
        }
        Sample sample = add(record);
        if (sample == null) return null;
        RecordBuffer result = new RecordBuffer();
        for (int offset = 0; offset < 16; offset += 4) result.putInt(offset, record.byteBuffer.getInt(offset));
        result.appendDouble(20, sample.time);
        if (!Double.isNaN(sample.get(44))) {
            result.appendDouble(44, sample.get(44));
            result.appendDouble(45, sample.get(45));
            result.appendDouble(2, sample.distance);
            if (link != null) result.appendDouble(0x80000016, link.timeDifference(this, sample));
        }
        return result;
    }

    /** Takes one record into its stream; null when it has no time or is marked as not recorded. */
    private Sample add(RecordBuffer record) {
        long time = record.findLong(1);
        if (time == Long.MAX_VALUE || record.size < 17 || record.bytes[16] != 0) return null;
        dataSize += record.size + 4;
        if (origin == Long.MAX_VALUE) origin = time;
        int deviceId = record.byteBuffer.getInt(0);
        int subDeviceId = record.byteBuffer.getInt(4);
        long key = ((long) deviceId << 32) | (subDeviceId & 0xffffffffL);
        Stream stream = streams.get(key);
        if (stream == null) {
            stream = new Stream(deviceId, subDeviceId, record.byteBuffer.getInt(12));
            streams.put(key, stream);
        }
        Sample sample = new Sample();
        sample.time = (time - origin) / 1000.0;
        for (int index = record.getNextIndex(0); index != Integer.MAX_VALUE; index = record.getNextIndex(index)) {
            int code = record.byteBuffer.getInt(index + 1);
            byte tag = record.byteBuffer.get(index + 5);
            if (tag == 0 || tag == 3) {
                double value = record.readDouble(index);
                if (tag == 0 && record.byteBuffer.getInt(index + 6) == Integer.MAX_VALUE) value = Double.NaN;
                sample.values.put(code, value);
            } else if (tag == 2 && record.byteBuffer.getInt(index + 6) != Integer.MAX_VALUE) {
                sample.values.put(44, (double) record.byteBuffer.getInt(index + 6));
                sample.values.put(45, (double) record.byteBuffer.getInt(index + 10));
            }
        }
        List<Sample> samples = stream.samples;
        Sample previous = samples.isEmpty() ? null : samples.get(samples.size() - 1);
        if (previous != null && sample.time < previous.time) return null;
        if (!Double.isNaN(sample.get(44))) {
            sample.distance = previous == null ? 0.0 : previous.distance + Geo.distance(previous, sample);
            if (previous != null) {
                // lines still to be scanned whole (after setMode) find this crossing then
                for (Map.Entry<Integer, List<Line>> typed : lines.entrySet()) {
                    if (rescans.contains(typed.getKey())) continue;
                    for (Line line : typed.getValue()) cross(typed.getKey(), line, stream, previous, sample);
                }
            }
        } else {
            sample.distance = Double.NaN;
        }
        samples.add(sample);
        stream.codes.addAll(sample.values.keySet());
        if (!Double.isNaN(sample.distance)) stream.codes.add(2);
        stream.axes.clear();
        return sample;
    }

    // ---- lines and the status entries of their crossings

    @Override
    public synchronized void setMode(int type) {
        lines.put(type, new ArrayList<Line>());
        if (!rescans.contains(type)) rescans.add(type);
    }

    @Override
    public synchronized void configure(int deviceId, Update update) {
        int[] p = update.payload;
        if (update.writeIndex < 9) return;
        Line line = new Line();
        line.id = (p[1] & 0xffffffffL) | ((long) p[2] << 32);
        if (p[3] == 2) {
            line.point = true;
            line.x1 = p[5];
            line.y1 = p[6];
            line.radius = p[7] / 2000.0;
        } else {
            if (update.writeIndex < 13 || p[4] == NONE || p[6] == NONE) return;
            line.x1 = p[4];
            line.y1 = p[5];
            line.x2 = p[6];
            line.y2 = p[7];
            line.bearing = p[9] / 1000.0;
            line.oneWay = p[10] != 0;
            line.trapIndex = p[11];
        }
        List<Line> typed = lines.get(p[0]);
        if (typed == null) {
            typed = new ArrayList<>();
            lines.put(p[0], typed);
        }
        typed.add(line);
    }

    /** Adds a status entry when the move from one sample to the next crosses the line. */
    private void cross(int type, Line line, Stream stream, Sample from, Sample to) {
        double fraction = line.point ? Geo.entering(line, from, to) : Geo.crossing(line, from, to);
        if (Double.isNaN(fraction)) return;
        RecordBuffer record = new RecordBuffer();
        record.putInt(0, stream.deviceId);
        record.appendDouble(20, from.time + (to.time - from.time) * fraction);
        record.appendDouble(2, from.distance + (to.distance - from.distance) * fraction);
        record.appendDouble(30002, line.trapIndex);
        if (pending == null) pending = new ItemList2();
        pending.items.add(new SortableEntry(type, line.id, record));
    }

    @Override
    public synchronized ItemList2 getStatus() {
        for (Integer type : rescans) {
            List<Line> typed = lines.get(type);
            for (Stream stream : streams.values()) {
                for (int i = 1; i < stream.samples.size(); i++) {
                    Sample from = stream.samples.get(i - 1);
                    Sample to = stream.samples.get(i);
                    if (Double.isNaN(from.get(44)) || Double.isNaN(to.get(44))) continue;
                    for (Line line : typed) cross(type, line, stream, from, to);
                }
            }
        }
        rescans.clear();
        ItemList2 result = pending;
        pending = null;
        return result;
    }

    // ---- statistics and channels

    @Override
    public synchronized RecordBuffer fetchRoute(int deviceId) {
        RecordBuffer record = new RecordBuffer();
        record.putInt(0, deviceId);
        Stream stream = streams.get(((long) deviceId << 32) | (NONE & 0xffffffffL));
        if (stream == null || stream.samples.isEmpty()) return record;
        Sample first = stream.samples.get(0);
        Sample last = stream.samples.get(stream.samples.size() - 1);
        record.appendLong(1, origin);
        record.appendDouble(2, last.time);
        record.appendDouble(3, Double.isNaN(last.distance) ? 0.0 : last.distance);
        record.appendLong(4, dataSize);
        record.appendDouble(5, first.get(44));
        record.appendDouble(6, first.get(45));
        record.appendDouble(7, last.get(44));
        record.appendDouble(8, last.get(45));
        double[] bounds = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        for (Sample sample : stream.samples) {
            double lat = sample.get(44), lon = sample.get(45);
            if (Double.isNaN(lat)) continue;
            bounds[0] = Double.isNaN(bounds[0]) ? lat : Math.min(bounds[0], lat);
            bounds[1] = Double.isNaN(bounds[1]) ? lon : Math.min(bounds[1], lon);
            bounds[2] = Double.isNaN(bounds[2]) ? lat : Math.max(bounds[2], lat);
            bounds[3] = Double.isNaN(bounds[3]) ? lon : Math.max(bounds[3], lon);
        }
        for (int i = 0; i < 4; i++) record.appendDouble(9 + i, bounds[i]);
        record.appendLong(13, origin);
        return record;
    }

    @Override
    public synchronized ChannelMap getSnapshot() {
        ChannelMap map = new ChannelMap();
        for (Stream stream : streams.values()) {
            map.addDevice(stream.deviceId, stream.type);
            TreeSet<Integer> codes = new TreeSet<>(stream.codes);
            codes.add(1);
            codes.add(20);
            // along the distance: the time difference to a compared lap, through the lap link
            if (codes.contains(2)) codes.add(0x80000016);
            // time, distance and position are derived, and so are the profile's formula channels
            // and the time difference; the records themselves (channel 1) are what is kept
            for (int id : codes) {
                boolean generated = id == 20 || id == 2 || id == 44 || id == 45 || id == 0x80000016
                        || formulas.contains(((long) stream.deviceId << 32) | (id & 0xffffffffL));
                map.addChannel(stream.deviceId, stream.subDeviceId, id, 0, generated, id == 1, false);
            }
        }
        return map;
    }

    @Override
    public synchronized void addLap(int deviceId, int channelId, int pid, String equation, int decimals, boolean hasEquation) {
        formulas.add(((long) deviceId << 32) | (channelId & 0xffffffffL));
    }

    @Override
    public String describe(int deviceId, int subDeviceId, int channelId) {
        return KEY_PREFIX + deviceId + "_" + subDeviceId + "_" + channelId;
    }

    /** The stream and channel that a key of describe (or "device:sub:channel") names. */
    private Object[] resolve(String key) {
        if (key == null) return null;
        String[] parts = (key.startsWith(KEY_PREFIX) ? key.substring(KEY_PREFIX.length()) : key).split("[_:]");
        if (parts.length != 3) return null;
        int deviceId = Integer.parseInt(parts[0]);
        int subDeviceId = Integer.parseInt(parts[1]);
        int channelId = Integer.parseInt(parts[2]);
        Stream stream = streams.get(((long) deviceId << 32) | (subDeviceId & 0xffffffffL));
        if (stream == null) {
            stream = streams.get(((long) deviceId << 32) | (NONE & 0xffffffffL));
        }
        return stream == null ? null : new Object[]{stream, channelId};
    }

    /** The samples of the stream whose axis value rises strictly, so that callers may search them. */
    private static List<Sample> onAxis(Stream stream, int axis) {
        List<Sample> cached = stream.axes.get(axis);
        if (cached != null) return cached;
        List<Sample> result = new ArrayList<>();
        double last = Double.NEGATIVE_INFINITY;
        for (Sample sample : stream.samples) {
            double value = sample.get(axis);
            if (value > last) {
                result.add(sample);
                last = value;
            }
        }
        stream.axes.put(axis, result);
        return result;
    }

    @Override
    public synchronized DataSeries createSession(String axisKey, String channelKey, double start, double end,
            double step, String filterKey, double filterStep, String secondFilterKey, double secondFilterStep,
            int maxCount, boolean all, Device device) {
        Object[] axisRef = resolve(axisKey);
        Object[] channelRef = resolve(channelKey);
        if (axisRef == null || channelRef == null) return null;
        int axis = (Integer) axisRef[1];
        int channel = (Integer) channelRef[1];
        List<Sample> samples = onAxis((Stream) channelRef[0], axis);
        if (samples.isEmpty()) return null;
        int from = 0;
        while (!Double.isNaN(start) && from + 1 < samples.size() && samples.get(from + 1).get(axis) <= start) from++;
        int to = from;
        while (to + 1 < samples.size() && to - from + 1 < maxCount
                && (Double.isNaN(end) || samples.get(to).get(axis) < end)) to++;
        double[] values = new double[to - from + 1];
        SessionLink reference = device instanceof SessionLink ? (SessionLink) device : null;
        for (int i = from; i <= to; i++) {
            Sample sample = samples.get(i);
            values[i - from] = channel == 0x80000016 && reference != null
                    ? reference.timeDifference(this, sample) : sample.get(channel);
        }
        return new DataSeries(channel, samples.get(0).get(axis), samples.get(samples.size() - 1).get(axis),
                samples.get(from).get(axis), samples.get(to).get(axis), values);
    }

    @Override
    public synchronized RecordBuffer buildRoute(String axisKey, String channelKey, double start, double end, Device device) {
        Object[] channelRef = resolve(channelKey);
        if (channelRef == null) return null;
        Object[] axisRef = resolve(axisKey);
        int axis = axisRef != null ? (Integer) axisRef[1] : 20;
        int channel = (Integer) channelRef[1];
        double min = Double.NaN, max = Double.NaN, sum = 0.0;
        Sample atMin = null, atMax = null, first = null, last = null;
        int count = 0;
        for (Sample sample : ((Stream) channelRef[0]).samples) {
            double position = sample.get(axis);
            if ((!Double.isNaN(start) && position < start) || (!Double.isNaN(end) && position > end)) continue;
            if (first == null) first = sample;
            last = sample;
            double value = sample.get(channel);
            if (Double.isNaN(value)) continue;
            if (atMin == null || value < min) { min = value; atMin = sample; }
            if (atMax == null || value > max) { max = value; atMax = sample; }
            sum += value;
            count++;
        }
        if (count == 0) return null;
        RecordBuffer record = new RecordBuffer();
        record.appendDouble(200, min);
        record.appendDouble(201, max);
        record.appendDouble(202, atMin.time);
        record.appendDouble(203, atMax.time);
        record.appendDouble(204, atMin.distance);
        record.appendDouble(205, atMax.distance);
        record.appendDouble(206, sum / count);
        record.appendDouble(207, last.time - first.time);
        return record;
    }

    @Override
    public synchronized double estimate(int deviceId, int subDeviceId, int target, int source, double value) {
        Stream stream = streams.get(((long) deviceId << 32) | (NONE & 0xffffffffL));
        return stream == null ? Double.NaN : Geo.interpolate(onAxis(stream, source), source, target, value);
    }

    @Override
    public synchronized boolean validate(String path, int deviceId, int subDeviceId, int channelId) {
        // The stream's own records, in the file's form, so that loadTrack reads them back.
        if (file == null || !file.isFile() || channelId != 1) return false;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file));
             DataOutputStream copy = new DataOutputStream(new FileOutputStream(path))) {
            while (in.available() > 0) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                RecordBuffer record = new RecordBuffer(bytes);
                if (record.byteBuffer.getInt(0) == deviceId && record.byteBuffer.getInt(4) == subDeviceId) {
                    copy.writeInt(bytes.length);
                    copy.write(bytes);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public synchronized void setDevice(Device device) {
        this.link = device instanceof SessionLink ? (SessionLink) device : null;
    }

    @Override
    public void setSegment(int p1, int p2, int p3, int p4, int p5) {
        // No caller asks for segments of the store.
    }

    @Override
    public synchronized void reset() {
        lines.clear();
        pending = null;
    }

    /** The time (s) at which the position stream reaches distance (m), for the lap link. */
    synchronized double timeAt(double distance) {
        for (Stream stream : streams.values()) {
            if (stream.type == 1) return Geo.interpolate(onAxis(stream, 2), 2, 20, distance);
        }
        return Double.NaN;
    }
}
