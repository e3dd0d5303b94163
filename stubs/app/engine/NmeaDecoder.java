// Stand-in for the native engine's NMEA 0183 parser: turns the RMC and GGA sentences of any talker
// into one GPS record per fix, laid out as GpsConnection lays out the phone's own fixes.
package app.engine;

import app.core.BaseDecoder;
import app.core.ChunkBuffer;
import app.core.ChunkMap;
import app.core.RecordBuffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;

public final class NmeaDecoder extends BaseDecoder {
    private final int id;
    private final byte[] initString;
    private final long rollover;
    private final StringBuilder line = new StringBuilder();
    private boolean initPending, hasRmc, hasGga;
    // The last RMC date (UTC midnight in ms), then the fix being gathered: time of day in ms (-1
    // unknown) and what its sentences gave.
    private long dateMs, timeOfDay;
    private char status;
    private int quality, satellites;
    private double latitude, longitude, knots, course, altitude, hdop;

    public NmeaDecoder(int deviceId, ChunkMap settings) {
        id = settings != null ? settings.getInt(13, deviceId) : deviceId;
        initString = settings != null ? settings.entries.get(9) : null;
        byte[] offset = settings != null ? settings.entries.get(15) : null;
        rollover = offset != null && offset.length >= 8 ? ByteBuffer.wrap(offset).order(ByteOrder.LITTLE_ENDIAN).getLong() : 0L;
        reset();
    }

    @Override
    public int decode(ChunkBuffer input, ChunkBuffer output) {
        if (initPending && initString != null && output != null) {
            output.append(initString, 0, initString.length);
            initPending = false;
        }
        for (int i = input.offset; i < input.offset + input.mLength; i++) {
            char c = (char) (input.data[i] & 0xff);
            if (c == '\r' || c == '\n') {
                if (line.length() > 0 && line.charAt(0) == '$') {
                    parse(line.toString());
                }
                line.setLength(0);
            } else if (line.length() < 256) {
                // A sentence is at most 82 characters; longer runs are noise and fail the checksum.
                line.append(c);
            }
        }
        return 0;
    }

    /** Hands out the fix gathered so far, then forgets the stream. */
    @Override
    public void reset() {
        if (hasRmc || hasGga) {
            emit();
        }
        line.setLength(0);
        initPending = true;
        dateMs = Long.MAX_VALUE;
        clearFix();
    }

    private void clearFix() {
        timeOfDay = -1;
        hasRmc = hasGga = false;
        status = 'V';
        quality = 0;
        latitude = longitude = knots = course = altitude = hdop = Double.NaN;
        satellites = Integer.MAX_VALUE;
    }

    private void parse(String sentence) {
        int star = sentence.indexOf('*');
        String body = sentence.substring(1, star >= 0 ? star : sentence.length());
        try {
            // The checksum, when there is one, is the XOR of the characters between $ and *.
            if (star >= 0 && body.chars().reduce(0, (a, b) -> a ^ b) != Integer.parseInt(sentence.substring(star + 1), 16)) {
                return;
            }
            String[] f = body.split(",", -1);
            boolean rmc = f[0].endsWith("RMC");
            if (f.length < 10 || !rmc && !f[0].endsWith("GGA")) {
                return;
            }
            long time = f[1].length() >= 6 ? Integer.parseInt(f[1].substring(0, 2)) * 3600000L
                    + Integer.parseInt(f[1].substring(2, 4)) * 60000L + Math.round(Double.parseDouble(f[1].substring(4)) * 1000) : -1;
            // A sentence of another time of day closes the fix gathered so far.
            if ((hasRmc || hasGga) && time != timeOfDay) {
                emit();
            }
            timeOfDay = time;
            if (rmc) {
                status = f[2].isEmpty() ? 'V' : f[2].charAt(0);
                position(f, 3);
                knots = f[7].isEmpty() ? Double.NaN : Double.parseDouble(f[7]);
                course = f[8].isEmpty() ? Double.NaN : Double.parseDouble(f[8]);
                if (f[9].length() == 6) {
                    int year = Integer.parseInt(f[9].substring(4, 6));
                    dateMs = LocalDate.of(year + (year < 80 ? 2000 : 1900), Integer.parseInt(f[9].substring(2, 4)),
                            Integer.parseInt(f[9].substring(0, 2))).toEpochDay() * 86400000L;
                }
                hasRmc = true;
            } else {
                position(f, 2);
                quality = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
                satellites = f[7].isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(f[7]);
                hdop = f[8].isEmpty() ? Double.NaN : Double.parseDouble(f[8]);
                altitude = f[9].isEmpty() ? Double.NaN : Double.parseDouble(f[9]);
                hasGga = true;
            }
        } catch (RuntimeException e) {
            // A malformed sentence is skipped.
            return;
        }
        if (hasRmc && hasGga) {
            emit();
        }
    }

    /** ddmm.mmmm,N,dddmm.mmmm,E from field i, south and west negative; empty fields change nothing. */
    private void position(String[] f, int i) {
        if (!f[i].isEmpty() && !f[i + 2].isEmpty()) {
            double lat = Double.parseDouble(f[i]);
            double lon = Double.parseDouble(f[i + 2]);
            latitude = ((int) (lat / 100) + lat % 100 / 60) * ("S".equals(f[i + 1]) ? -1 : 1);
            longitude = ((int) (lon / 100) + lon % 100 / 60) * ("W".equals(f[i + 3]) ? -1 : 1);
        }
    }

    /** A scaled value, or missing when it is NaN. */
    private static void scaled(RecordBuffer record, int code, double value, int missing) {
        if (!Double.isNaN(value)) {
            record.appendScaledDouble(code, value);
        } else {
            record.appendInt(code, missing);
        }
    }

    private void emit() {
        long utcMs = timeOfDay >= 0 && dateMs != Long.MAX_VALUE ? dateMs + timeOfDay + rollover : Long.MAX_VALUE;
        boolean valid = (status == 'A' || quality > 0) && utcMs != Long.MAX_VALUE;
        RecordBuffer record = new RecordBuffer();
        record.putInt(0, id);
        record.putInt(12, 1);
        // Records without a fix or a date go to the live values only.
        record.putByte(16, (byte) (valid ? 0 : 1));
        record.appendLong(1, utcMs);
        boolean located = !Double.isNaN(latitude) && !Double.isNaN(longitude);
        record.appendIntRange(3, located ? (int) Math.round(latitude * 6E06) : Integer.MAX_VALUE,
                located ? (int) Math.round(longitude * 6E06) : Integer.MAX_VALUE);
        scaled(record, 6, course, Integer.MAX_VALUE);
        scaled(record, 4, knots * 0.514444, 0);
        scaled(record, 5, altitude, Integer.MAX_VALUE);
        record.appendInt(30002, satellites);
        record.appendInt(30003, valid ? 1 : 0);
        if (!Double.isNaN(hdop)) {
            record.appendScaledDouble(30004, hdop);
        }
        clearFix();
        if (listener != null) {
            listener.onResult(record);
        }
        if (valid && progressListener != null) {
            progressListener.onProgress(this, utcMs - System.nanoTime() / 1000000L, utcMs);
        }
    }
}
