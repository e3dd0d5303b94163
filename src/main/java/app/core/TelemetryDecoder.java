/*
 * Decodes FIT messages delivered one at a time to onMesg. Camera events become MessageEvent
 * callbacks, and sensor, channel and GPS samples become RecordBuffer results for the
 * SelectionListener. Calibration messages must arrive before the sensor batches they describe,
 * because a batch with no stored calibration is dropped. A reference-point message sets
 * timeOffset; until then computed times stay Long.MAX_VALUE and records carry an invalid flag,
 * while a video event waits in pendingVideo and is released once the offset is known. GPS reports
 * pass through a bearing and timing filter whose state trackState keeps across calls.
 */
package app.core;

import com.garmin.fit.CameraEventType;
import com.garmin.fit.Field;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgListener;
import com.garmin.fit.SensorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class TelemetryDecoder implements MesgListener {
    /**
     * Kind codes written at record position 0, so consumers can tell sample sources apart;
     * position 12 gets a separate per-kind number in each case.
     */
    private final int TYPE_GPS = 100;
    private final int TYPE_AUDIO = 101;
    private final int TYPE_ACCEL = 102;
    private final int TYPE_GYRO = 103;
    private final int TYPE_COMPASS = 104;
    private final int TYPE_BARO = 105;

    // Maps media descriptors to the known media files.
    private final HashMap<String, Downloadable> mediaFiles;
    // Calibration parameters per sensor type.
    private final HashMap<Integer, SensorCalibration> calibrations;
    // Media files matched by video start and split events.
    final List<Downloadable> emittedFiles;
    // State of the GPS position filter.
    private final QueueState trackState;
    /**
     * One binding per default channel; case 174 feeds bytes to the shared writer and reads the
     * value of each matching binding's stream.
     */
    private final List<TrackBinding> trackBindings;
    /**
     * Raw field of the same frame sink all bindings were resolved against; a bundle's bytes are
     * written here just before a binding's stream value is read.
     */
    private final ChannelStore trackWriter;
    // Offset converting raw message times to epoch milliseconds, Long.MAX_VALUE while unknown.
    private long timeOffset;

    /**
     * Only events sent with a known time are stored here; its filename becomes previousChapterFilename of a
     * following split event.
     */
    private MessageEvent lastVideo;
    /**
     * Most recent video event seen while timeOffset was unknown; a second such event replaces it,
     * so case 162 releases only the latest one.
     */
    private MessageEvent pendingVideo;

    /**
     * Receives video events through onFailure and every sensor, channel and GPS record through
     * onResult.
     */
    private final SelectionListener sink;



    /**
     * Starts with timeOffset unknown and no calibrations. Calls describeFields on the settings'
     * frame sink before taking its raw field as trackWriter. It then builds a TrackBinding for
     * each channel the registry creates by default, all against that one frame sink.
     */
    public TelemetryDecoder(BaseClient host, HashMap<String, Downloadable> mediaFiles, SelectionListener sink) {
        this.mediaFiles = mediaFiles;
        this.sink = sink;
        this.timeOffset = Long.MAX_VALUE;
        this.calibrations = new HashMap<>();
        this.emittedFiles = new ArrayList<>();
        this.trackState = new QueueState();
        FrameSink frameSink = host.getSettings().getFrameSink();
        DeviceInfo2.describeFields(frameSink);
        this.trackWriter = DeviceInfo2.getRawField(frameSink);
        this.trackBindings = new ArrayList<>();
        for (DeviceInfo2 channel : ChannelRegistry.createDefaultChannels()) {
            this.trackBindings.add(new TrackBinding(frameSink, channel));
        }
    }

    // readDouble reads the value from the attribute at the given multi-index position, accepting
    // various generic integer types, and returns NaN if no valid value is found.
    private static double readDouble(Mesg mia, int param, int index) {
        // The active sub-field index selects which interpretation of the field getValue returns. A
        // missing field, a null value or any other boxed type, such as Float or String, yields
        // NaN, which callers either test with Double.isNaN or carry into their arithmetic.
        int paramIndex = mia.getActiveSubFieldIndex(param);
        Field values = mia.getField(param);
        if (values != null) {
            Object value = values.getValue(index, paramIndex);
            if (value instanceof Double) {
                return ((Double) value);
            } else if (value instanceof Integer) {
                return ((Integer) value);
            } else if (value instanceof Long) {
                return ((Long) value);
            } else if (value instanceof Short) {
                return ((Short) value);
            }
        }

        return Double.NaN;
    }

    /**
     * Calibration read from message 167 (three axis offsets) or 210 (one offset), keyed by sensor
     * type. Batches turn a raw value v into (v - baseOffset - axisOffset) * scaleFactor /
     * scaleDivisor. For example, raw 2100, baseOffset 2000, offsetX 20, scaleFactor 1 and divisor
     * 40 give 2.0.
     */
    private static final class SensorCalibration {
        double scaleFactor;
        double scaleDivisor;
        double baseOffset;
        double offsetX;
        double offsetY;
        double offsetZ;
    }

    /**
     * Pairs a default channel's pid and channelId with the SensorValue its equation resolves to on
     * the frame sink. If resolving throws IndexTriple, stream stays null and case 174 skips this
     * binding.
     */
    static final class TrackBinding {
        final int pid;
        final int channelId;
        final SensorValue stream;

        public TrackBinding(FrameSink frameSink, DeviceInfo2 channel) {
            this.pid = channel.pid;
            this.channelId = channel.channelId;
            SensorValue value = null;
            try {
                value = frameSink.resolve(channel.equation);
            } catch (IndexTriple unused) {
            }

            this.stream = value;
        }
    }

    /**
     * Dispatches on the message number; other numbers reach default and are ignored. State left by
     * earlier calls (timeOffset, calibrations, lastVideo, pendingVideo, trackState) decides how
     * later messages are handled, so messages must be passed in file order.
     */
    @Override
    public final void onMesg(Mesg message) {
        int type = message.getNum();

        switch (type) {
            case 161: { // This message is concerned with the precise moment recording
                // video starts
                double realtime = readDouble(message, 253, 0);
                double time = readDouble(message, 0, 0);
                // Absolute start time: field 253 scaled from seconds to milliseconds plus field 0,
                // shifted by timeOffset. For 100 and 250 this is timeOffset + 100250. It stays
                // Long.MAX_VALUE until a reference point has been seen.
                long timestampRawMillis = timeOffset != Long.MAX_VALUE
                    ? timeOffset + Math.round(realtime * 1000 + time) : Long.MAX_VALUE;
                Field events = message.getField(1);
                Field descriptors = message.getField(2);
                if (descriptors == null || events == null) {
                    break;
                }

                int eventIndex = message.getActiveSubFieldIndex(1);
                String descriptor = (String) descriptors.getValue(0, message.getActiveSubFieldIndex(2));
                Short event = (Short) events.getValue(0, eventIndex);
                // Only VIDEO_START and VIDEO_SPLIT continue, compared by enum ordinal against the
                // raw Short; any other event type or a missing value ends handling of the message.
                if (descriptor == null || event == null || event != CameraEventType.VIDEO_START.ordinal() && event != CameraEventType.VIDEO_SPLIT.ordinal()) {
                    break;
                }

                // Time on the camera's own clock. It lets a held-back event be converted once
                // timeOffset exists, and it names unresolved files.
                long referencePointRawMillis = Math.round(realtime * 1000 + time);
                MessageEvent arg = new MessageEvent();
                // A descriptor with a known file gives the file's URL and on-disk length and adds
                // the file to emittedFiles. Otherwise the name is built from the relative time, so
                // 5300 gives unresolved_virb_5300.
                Downloadable file = mediaFiles.get(descriptor);
                if (file != null) {
                    arg.filename = file.getUrl();
                    arg.fileSize = file.getFile().length();
                    emittedFiles.add(file);
                } else {
                    arg.filename = String.format(Locale.US, "%svirb_%d",
                        "unresolved_", referencePointRawMillis);
                }

                arg.startTimestamp = timestampRawMillis;
                arg.garminUuid = descriptor;
                arg.needsResolving = true;
                // previousChapterFilename is set only for split events that follow an event already sent.
                if (lastVideo != null && event == CameraEventType.VIDEO_SPLIT.ordinal()) {
                    arg.previousChapterFilename = lastVideo.filename;
                }

                // An event with a known time is sent at once and becomes lastVideo; otherwise
                // cameraStartTimestamp carries its relative time into case 162.
                if (timestampRawMillis != Long.MAX_VALUE) {
                    this.sink.onFailure(arg);
                    this.lastVideo = arg;
                } else {
                    // Held back until the time reference is known
                    arg.cameraStartTimestamp = referencePointRawMillis;
                    this.pendingVideo = arg;
                }

                break;
            }
            case 162: { // This message is concerned with reference points serving to
                // reconstruct correct absolute timestamps
                double realtime = readDouble(message, 253, 0);
                double value = readDouble(message, 1, 0);
                if (Double.isNaN(realtime) || Double.isNaN(value)) {
                    break;
                }

                // Difference between the message timestamp and the reported time
                long captureOffsetMs = Math.round((realtime - value) * 1000);
                // Offset of the 1989-12-31 00:00:00 UTC epoch from the Unix epoch
                this.timeOffset = 631_065_600_000L + captureOffsetMs;

                // A held-back video event takes its absolute start from its relative time plus the
                // new offset before it is sent.
                if (pendingVideo != null) {
                    long relative = pendingVideo.cameraStartTimestamp;

                    pendingVideo.startTimestamp = this.timeOffset != Long.MAX_VALUE
                        ? relative + timeOffset : Long.MAX_VALUE;
                    // Resetting cameraStartTimestamp marks the event as no longer pending.
                    pendingVideo.cameraStartTimestamp = Long.MAX_VALUE;

                    // The released event is stored as lastVideo, so a later split gets its
                    // filename as previousChapterFilename.
                    this.sink.onFailure(pendingVideo);
                    this.lastVideo = pendingVideo;
                    pendingVideo = null;
                }

                break;
            }
            case 164: { // This message phase reveals a sequence of sensor measurement
                // samples as a batch.
                SensorCalibration sensorCalibration = calibrations.get(SensorType.GYROSCOPE.ordinal());
                if (sensorCalibration == null) {
                    break;
                }

                double realtime = readDouble(message, 253, 0);
                double time = readDouble(message, 0, 0);
                // Base time of the whole batch; each sample adds its own millisecond offset, read
                // from field 1 at the same index.
                long timestamp = (timeOffset != Long.MAX_VALUE)
                    ? timeOffset + Math.round(realtime * 1000 + time) : Long.MAX_VALUE;

                Field values = message.getField(1);
                if (values == null) {
                    break;
                }

                // Fields 2, 3 and 4 hold the three axes at the same index as the offsets in field
                // 1. The number of values in field 1 sets how many records are produced, one per
                // sample.
                int count = values.getNumValues();
                for (int idx = 0; idx < count; idx++) {
                    double time_offset = readDouble(message, 1, idx); // ms

                    double v1 = readDouble(message, 2, idx);
                    double v2 = readDouble(message, 3, idx);
                    double v3 = readDouble(message, 4, idx);

                    long timestampMilli = timestamp + Math.round(time_offset);

                    // Apply the sensor calibration to the raw numbers
                    double ax = (v1 - sensorCalibration.baseOffset - sensorCalibration.offsetX) * sensorCalibration.scaleFactor / sensorCalibration.scaleDivisor;
                    double ay = (v2 - sensorCalibration.baseOffset - sensorCalibration.offsetY) * sensorCalibration.scaleFactor / sensorCalibration.scaleDivisor;
                    double az = (v3 - sensorCalibration.baseOffset - sensorCalibration.offsetZ) * sensorCalibration.scaleFactor / sensorCalibration.scaleDivisor;

                    // Each sample becomes its own record: 3 at position 12, the gyro kind at 0,
                    // then the time and the calibrated axes under keys 12, 13 and 14.
                    RecordBuffer record = new RecordBuffer();
                    record.putInt(12, 3);
                    record.putInt(0, TYPE_GYRO);
                    if (timestamp == Long.MAX_VALUE) {
                        // The timestamp item is invalid in this event
                        record.putByte(16, (byte) 1);
                    }
                    record.appendLong(1, timestampMilli);
                    record.appendScaledDouble(12, ax);
                    record.appendScaledDouble(13, ay);
                    record.appendScaledDouble(14, az);
                    this.sink.onResult(record);
                }
                break;
            }
            case 165: { // This message phase reveals a sequence of sensor measurement
                // samples as a batch.
                SensorCalibration sensorCalibration = calibrations.get(SensorType.ACCELEROMETER.ordinal());
                if (sensorCalibration == null) {
                    break;
                }

                double realtime = readDouble(message, 253, 0);
                double time = readDouble(message, 0, 0);
                long timestamp = (timeOffset != Long.MAX_VALUE)
                    ? timeOffset + Math.round(realtime * 1000 + time) : Long.MAX_VALUE;

                Field values = message.getField(1);
                if (values == null) {
                    break;
                }

                int count = values.getNumValues();
                for (int i = 0; i < count; i++) {
                    double timeOffsetMilli = readDouble(message, 1, i); // ms

                    double v1 = readDouble(message, 2, i);
                    double v2 = readDouble(message, 3, i);
                    double v3 = readDouble(message, 4, i);

                    long timestampMilli = timestamp + Math.round(timeOffsetMilli);

                    // Map the raw numbers to m/s2 data
                    double ax = (v1 - sensorCalibration.baseOffset - sensorCalibration.offsetX) * sensorCalibration.scaleFactor / sensorCalibration.scaleDivisor;
                    double ay = (v2 - sensorCalibration.baseOffset - sensorCalibration.offsetY) * sensorCalibration.scaleFactor / sensorCalibration.scaleDivisor;
                    double az = (v3 - sensorCalibration.baseOffset - sensorCalibration.offsetZ) * sensorCalibration.scaleFactor / sensorCalibration.scaleDivisor;

                    RecordBuffer record = new RecordBuffer();
                    record.putInt(12, 2);
                    record.putInt(0, TYPE_ACCEL);
                    if (timestamp == Long.MAX_VALUE) {
                        // The timestamp item is invalid in this event
                        record.putByte(16, (byte) 1);
                    }
                    record.appendLong(1, timestampMilli);
                    // Calibrated values are multiplied by standard gravity before they are stored
                    // under keys 9 to 11, so a calibrated 1.0 is stored as 9.80665.
                    record.appendScaledDouble(9, ax * 9.80665);
                    record.appendScaledDouble(10, ay * 9.80665);
                    record.appendScaledDouble(11, az * 9.80665);
                    this.sink.onResult(record);
                }
                break;
            }
            case 167: { // This message phase reveals the way to interpret measurements
                // carried by the following sensor measurement messages
                SensorCalibration sensorCalibration = new SensorCalibration();
                sensorCalibration.scaleFactor = readDouble(message, 1, 0);
                sensorCalibration.scaleDivisor = readDouble(message, 2, 0);
                sensorCalibration.baseOffset = readDouble(message, 3, 0);
                sensorCalibration.offsetX = readDouble(message, 4, 0);
                sensorCalibration.offsetY = readDouble(message, 4, 1);
                sensorCalibration.offsetZ = readDouble(message, 4, 2);

                int sensor = (int) readDouble(message, 0, 0);
                this.calibrations.put(sensor, sensorCalibration);
                break;
            }
            case 174: { // Buffered channel data bytes grouped by timestamp
                byte[] parts = new byte[256];
                // Channel prefix: field 2 rounded, plus 256, matched against each binding's pid. A
                // field 2 of 12 selects pid 268. A missing field 2 rounds from NaN to 0, giving
                // 256.
                int prefix = (int) Math.round(readDouble(message, 2, 0)) + 256;

                int dataTimeIndex = message.getActiveSubFieldIndex(5);
                Field dataTime = message.getField(5);
                int dataValueIndex = message.getActiveSubFieldIndex(3);
                Field dataValues = message.getField(3);
                if (dataTime == null || dataValues == null) {
                    break;
                }

                // Walks the times in field 5. Consecutive entries sharing one time form a bundle,
                // and that bundle's data bytes from field 3 are gathered into parts, at most 256
                // of them.
                int classifierCount = dataTime.getNumValues();
                for (int i = 0; i < classifierCount; i++) {
                    int count = 0;

                    Object time = dataTime.getValue(i, dataTimeIndex);
                    // Entries whose time is not a Long are skipped one at a time.
                    if (!(time instanceof Long)) {
                        continue;
                    }

                    Number bundleTime = (Long) time;
                    while (bundleTime.equals(dataTime.getValue(i + count, dataTimeIndex)) && count < 256) {
                        Object data = dataValues.getValue(i + count, dataValueIndex);
                        if (data instanceof Short) {
                            // Only Short values are copied, narrowed to a byte; parts is allocated
                            // once per message, so a slot not written here keeps its earlier byte.
                            parts[count] = (byte) (short) ((Short) data);
                        }

                        count++;
                    }

                    // Skips the rest of the bundle, with the loop increment adding the last step.
                    // A bundle of 4 entries starting at 10 moves i to 13, then to 14.
                    i += count - 1;

                    // The all-ones 32-bit time marks a missing time: the bundle is consumed but
                    // produces no records.
                    if (bundleTime.longValue() == 0xFFFFFFFFL) {
                        // Skip the invalid values
                        continue;
                    }

                    long longValue = bundleTime.longValue();
                    // Integer division splits the time into whole seconds and leftover
                    // milliseconds, which recombine to the same value: 12345 gives 12 and 345, and
                    // so 12345 ms after timeOffset.
                    double realtime = longValue / 1000;
                    double time_offset = longValue % 1000; // ms

                    long timestampMilli = (timeOffset != Long.MAX_VALUE)
                        ? timeOffset + Math.round(realtime * 1000 + time_offset) : Long.MAX_VALUE;

                    for (TrackBinding trackBinding : trackBindings) {
                        if (trackBinding.pid != prefix || trackBinding.stream == null) {
                            continue;
                        }

                        // The bundle's bytes are written again for each matching binding, right
                        // before that binding's stream value is read.
                        trackWriter.write(parts, 0, count);
                        double eng = trackBinding.stream.sample.value();
                        RecordBuffer record = new RecordBuffer();
                        record.putInt(12, 5);
                        // Channel records carry the binding's channelId at position 4 and store
                        // the value under that same channelId as key.
                        record.putInt(0, TYPE_AUDIO);
                        record.putInt(4, trackBinding.channelId);
                        if (timestampMilli == Long.MAX_VALUE) {
                            // The timestamp item is invalid in this event
                            record.putByte(16, (byte) 1);
                        }
                        record.appendLong(1, timestampMilli);
                        record.appendScaledDouble(trackBinding.channelId, eng);
                        this.sink.onResult(record);
                    }
                }

                break;
            }
            case 208: { // This message phase reveals a sequence of sensor measurement
                // samples as a batch.
                SensorCalibration sensorCalibration = calibrations.get(SensorType.COMPASS.ordinal());
                if (sensorCalibration == null) {
                    break;
                }

                double realtime = readDouble(message, 253, 0);
                double time = readDouble(message, 0, 0);
                long timestamp = (timeOffset != Long.MAX_VALUE)
                    ? timeOffset + Math.round(realtime * 1000 + time) : Long.MAX_VALUE;

                Field values = message.getField(1);
                if (values == null) {
                    break;
                }

                int count = values.getNumValues();
                for (int i = 0; i < count; i++) {
                    double timeOffsetMilli = readDouble(message, 1, i); // ms

                    double v1 = readDouble(message, 2, i);
                    double v2 = readDouble(message, 3, i);
                    double v3 = readDouble(message, 4, i);

                    long timestampMilli = timestamp + Math.round(timeOffsetMilli);

                    // Apply the sensor calibration to the raw numbers
                    double ax = (v1 - sensorCalibration.baseOffset - sensorCalibration.offsetX) * sensorCalibration.scaleFactor / sensorCalibration.scaleDivisor;
                    double ay = (v2 - sensorCalibration.baseOffset - sensorCalibration.offsetY) * sensorCalibration.scaleFactor / sensorCalibration.scaleDivisor;
                    double az = (v3 - sensorCalibration.baseOffset - sensorCalibration.offsetZ) * sensorCalibration.scaleFactor / sensorCalibration.scaleDivisor;

                    RecordBuffer event = new RecordBuffer();
                    event.putInt(12, 8);
                    event.putInt(0, TYPE_COMPASS);
                    if (timestamp == Long.MAX_VALUE) {
                        // The timestamp item is invalid in this event
                        event.putByte(16, (byte) 1);
                    }
                    event.appendLong(1, timestampMilli);
                    event.appendScaledDouble(28, ax);
                    event.appendScaledDouble(29, ay);
                    event.appendScaledDouble(30, az);
                    this.sink.onResult(event);
                }
                break;
            }
            case 209: { // Barometer
                // Uses whichever calibration message 210 or 167 last stored under the barometer
                // type; only offsetX applies to the single reading.
                SensorCalibration sensorCalibration = calibrations.get(SensorType.BAROMETER.ordinal());
                if (sensorCalibration == null) {
                    break;
                }

                double realtime = readDouble(message, 253, 0);
                double time = readDouble(message, 0, 0);
                long timestamp = (timeOffset != Long.MAX_VALUE)
                    ? timeOffset + Math.round(realtime * 1000 + time) : Long.MAX_VALUE;

                Field values = message.getField(1);
                if (values == null) {
                    break;
                }

                int count = values.getNumValues();
                for (int i = 0; i < count; i++) {
                    double timeOffsetMilli = readDouble(message, 1, i); // ms
                    // Field 2 holds one reading per sample; the calibrated result is multiplied by
                    // 0.001 and stored under key 10062.
                    double pressureHPa = readDouble(message, 2, i);

                    long timestampMilli = timestamp + Math.round(timeOffsetMilli);

                    // Apply the sensor calibration to the raw number
                    double pascal = (pressureHPa - sensorCalibration.baseOffset - sensorCalibration.offsetX) * sensorCalibration.scaleFactor / sensorCalibration.scaleDivisor;

                    RecordBuffer event = new RecordBuffer();
                    event.putInt(12, 14);
                    event.putInt(0, TYPE_BARO);
                    if (timestamp == Long.MAX_VALUE) {
                        // The timestamp item is invalid in this event
                        event.putByte(16, (byte) 1);
                    }
                    event.appendLong(1, timestampMilli);
                    event.appendScaledDouble(10062, pascal * 0.001);
                    this.sink.onResult(event);
                }
                break;
            }
            case 210: { // This message phase reveals the way to interpret barometric
                // measurements carried by the following barometer messages
                SensorCalibration sensorCalibration = new SensorCalibration();
                sensorCalibration.scaleFactor = readDouble(message, 1, 0);
                sensorCalibration.scaleDivisor= readDouble(message, 2, 0);
                sensorCalibration.baseOffset = readDouble(message, 3, 0);
                sensorCalibration.offsetX = readDouble(message, 4, 0);

                int barometricId = (int) readDouble(message, 0, 0);
                this.calibrations.put(barometricId, sensorCalibration);
                break;
            }
            case 160: { // This is a compressed GPS-based timestamp and geographic position
                // sequence delivery event message
                double realtime = readDouble(message, 253, 0);
                double time = readDouble(message, 0, 0);
                double bearing = readDouble(message, 3, 0);
                double speed = readDouble(message, 4, 0);
                double rawLatitude = readDouble(message, 1, 0);
                double rawLongitude = readDouble(message, 2, 0);
                double asl = readDouble(message, 5, 0);

                // Converts signed 32-bit position units to degrees, with 2^31 units spanning 180
                // degrees, so a raw 1073741824 is 90 degrees.
                double latitudeDegrees = rawLatitude * (180d / (1L << 31));
                double longitudeDegrees = rawLongitude * (180d / (1L << 31));

                // Perform position dithering filtering
                long timestampRawMillis = timeOffset != Long.MAX_VALUE
                    ? timeOffset + Math.round(realtime * 1000 + time) : Long.MAX_VALUE;
                // Radians suit the GeoCoordinate helpers; retryQueue holds the last position that
                // passed the bearing check.
                GeoCoordinate coordinate = new GeoCoordinate(Math.PI * latitudeDegrees / 180.0, Math.PI * longitudeDegrees / 180.0);
                GeoCoordinate existing = trackState.retryQueue;
                if (!Double.isNaN(existing.latitude) && !Double.isNaN(existing.longitude)) {
                    // Compare the reported direction with the bearing from the last
                    // accepted position.
                    double calcBearingDegrees = (180 * existing.bearingTo(coordinate) / Math.PI);
                    // Moves negative angles into 0 to 360 degrees, so -30 becomes 330.
                    if (calcBearingDegrees < 0) {
                        calcBearingDegrees += 360;
                    }

                    // Compares with the field 5 value the shorter way round the circle: 350
                    // against 10 gives 340, folded to 20, which passes the 45 degree limit.
                    double bearingDeltaDegrees = Math.abs(calcBearingDegrees - asl);
                    if (bearingDeltaDegrees > 180) {
                        bearingDeltaDegrees = 360 - bearingDeltaDegrees;
                    }

                    // Allow up to 45 deg of asl difference from the calculated one
                    trackState.enabled = bearingDeltaDegrees <= 45.0;
                    if (trackState.enabled) {
                        trackState.retryQueue = coordinate;
                    }

                } else {
                    // With no earlier accepted position there is nothing to compare against, so
                    // the report is accepted and becomes the reference.
                    trackState.enabled = true;
                    trackState.retryQueue = coordinate;
                }

                if (trackState.enabled) {
                    existing = trackState.sendQueue;
                    // Seeds the timing filter when no position has been sent yet or the last one
                    // was rejected. While timeOffset is unknown the seed time is Long.MAX_VALUE,
                    // so every report reseeds and carries the invalid flag.
                    if (Double.isNaN(existing.latitude) || Double.isNaN(existing.longitude) || trackState.deadline == Long.MAX_VALUE) {
                        // Cannot yet measure travel time, take the reported time as the
                        // reference.
                        trackState.lastSeen = timestampRawMillis;
                        trackState.sendQueue = coordinate;
                        trackState.deadline = timestampRawMillis;
                    } else {
                        // Impose a strict dithering filter on the indicated time intervals.
                        double travelDistance = 6371E3 * trackState.sendQueue.distanceTo(coordinate);
                        double actualDistanceTime = travelDistance / speed;
                        double actualMeasured = (timestampRawMillis - trackState.deadline) / 1000.0;
                        // Example: 100 m at 10 m/s expects 10 s. A measured 11 s lies within 8 to
                        // 12 s and replaces the estimate; 13 s would not.
                        if (actualMeasured >= 0.8 * actualDistanceTime && actualMeasured <= 1.2 * actualDistanceTime) {
                            // The measured interval is within 20% of the one expected from
                            // distance and speed, so it is used.
                            actualDistanceTime = actualMeasured;
                        }

                        // lastSeen is a smoothed clock: it advances by the travel time instead of
                        // being copied from the report.
                        trackState.lastSeen += Math.round(actualDistanceTime * 1000);
                        double difference = (timestampRawMillis - trackState.lastSeen) / 1000.0;
                        if (Math.abs(difference) < 0.5) {
                            // Accept the position report (within 500 ms of the GPS-based
                            // clock) and move towards that clock by at most a tenth of the
                            // interval.
                            double correction = Math.min(Math.abs(difference), 0.1 * actualDistanceTime);
                            if (difference < 0) {
                                correction = -correction;
                            }

                            trackState.lastSeen += Math.round(correction * 1000);

                            trackState.sendQueue = coordinate;
                            trackState.deadline = timestampRawMillis;
                        } else {
                            // The GPS-based time data conflicts with the fitting of this
                            // position report, filter it.
                            trackState.lastSeen = Long.MAX_VALUE;

                            // Clears the last sent coordinate in place, and deadline with it, so
                            // the next accepted report reseeds through the branch above.
                            trackState.sendQueue.latitude = Double.NaN;
                            trackState.sendQueue.longitude = Double.NaN;
                            trackState.deadline = Long.MAX_VALUE;

                            trackState.enabled = false;
                        }
                    }
                }

                // A record is written only for a report that passed both filters, and it stores
                // the smoothed lastSeen rather than the report's own time.
                if (trackState.enabled) {
                    RecordBuffer record = new RecordBuffer();
                    record.putInt(12, 1);
                    record.putInt(0, TYPE_GPS);
                    if (trackState.lastSeen == Long.MAX_VALUE || Double.isNaN(rawLatitude) || Double.isNaN(rawLongitude)) {
                        // The timestamp or location item is invalid in this event
                        record.putByte(16, (byte) 1);
                    }
                    record.appendLong(1, trackState.lastSeen);
                    // Degrees times 6E6 fit in an int, since 180 * 6E6 is 1.08E9, and 47.5 degrees
                    // becomes 285000000. A NaN coordinate is stored as Integer.MAX_VALUE.
                    record.appendIntRange(3, !Double.isNaN(latitudeDegrees * 6E6) ? (int) Math.round(latitudeDegrees * 6E6) : Integer.MAX_VALUE, !Double.isNaN(longitudeDegrees * 6E6) ? (int) Math.round(longitudeDegrees * 6E6) : Integer.MAX_VALUE);
                    record.appendScaledDouble(4, speed);
                    record.appendScaledDouble(5, bearing);
                    record.appendScaledDouble(6, asl);
                    this.sink.onResult(record);
                }
                break;
            }
            default:
                break;
        }
    }
}
