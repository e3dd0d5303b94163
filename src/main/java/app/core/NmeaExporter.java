package app.core;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Exports a session's GPS track as NMEA 0183: for each sample with a position, a $GPRMC (time,
 * position, speed, course, date) and a $GPGGA (time, position, satellites, altitude) sentence.
 */
public final class NmeaExporter extends AbstractCsvExporter {
    // GPS channels: position as degrees times 6e6, speed in m/s, course in degrees, altitude in m.
    private static final int LATITUDE = 44;
    private static final int LONGITUDE = 45;
    private static final int SPEED = 4;
    private static final int COURSE = 6;
    private static final int ALTITUDE = 5;
    private static final int SATELLITES = 30002;

    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
    private int gpsDeviceId = Integer.MAX_VALUE;

    public NmeaExporter(RecordingSession session, RecordingSession2 exportSettings, long size, boolean shouldUseMarker) {
        super(session, exportSettings, size, shouldUseMarker);
    }

    @Override
    protected final void writeHeader() {
    }

    @Override
    protected final ChannelMap prepareLayer(TrackSession activeSegment, ChannelMap chartLayer) {
        ChannelMap result = new ChannelMap();
        this.gpsDeviceId = activeSegment.summary.resolveId(DeviceInfo.GPS);
        if (this.gpsDeviceId != Integer.MAX_VALUE) {
            result.addDevice(this.gpsDeviceId, 0);
            for (int channel : new int[]{LATITUDE, LONGITUDE, SPEED, COURSE, ALTITUDE, SATELLITES}) {
                result.addChannel(this.gpsDeviceId, Integer.MAX_VALUE, channel, -1, false, false, false);
            }
        }
        return result;
    }

    @Override
    protected final StatsSeriesGroup.UpdateMode createSampler() {
        return this.sampleStep > 0.0 ? StatsSeriesGroup.UpdateMode.SteadyUpdateRateWithoutLaps : StatsSeriesGroup.UpdateMode.BetweenDevices;
    }

    @Override
    protected final void writeSample(TrackSession activeSegment, double time, int lastGpsIndex, String label, RecordStore values) throws IOException {
        ValueCache gps = values.getBucket(this.gpsDeviceId);
        long startTimestamp = activeSegment.session.startTimestamp;
        if (gps == null || Double.isNaN(time) || startTimestamp == Long.MAX_VALUE) {
            return;
        }
        double latitude = gps.getDouble(LATITUDE) / 6e6;
        double longitude = gps.getDouble(LONGITUDE) / 6e6;
        if (!ScaledCoordinate.isValid(gps.getDouble(LATITUDE), gps.getDouble(LONGITUDE))) {
            return;
        }
        this.calendar.setTimeInMillis(startTimestamp + UnitTable.encodeLong(time));
        String clock = String.format(Locale.US, "%02d%02d%02d.%02d", this.calendar.get(Calendar.HOUR_OF_DAY),
                this.calendar.get(Calendar.MINUTE), this.calendar.get(Calendar.SECOND), this.calendar.get(Calendar.MILLISECOND) / 10);
        String date = String.format(Locale.US, "%02d%02d%02d", this.calendar.get(Calendar.DAY_OF_MONTH),
                this.calendar.get(Calendar.MONTH) + 1, this.calendar.get(Calendar.YEAR) % 100);
        String position = formatAngle(latitude, 2, 'N', 'S') + "," + formatAngle(longitude, 3, 'E', 'W');
        double speed = gps.getDouble(SPEED);
        double course = gps.getDouble(COURSE);
        double altitude = gps.getDouble(ALTITUDE);
        double satellites = gps.getDouble(SATELLITES);

        writeSentence("GPRMC," + clock + ",A," + position + ","
                + (Double.isNaN(speed) ? "" : String.format(Locale.US, "%.2f", speed * 3600.0 / 1852.0)) + ","
                + (Double.isNaN(course) ? "" : String.format(Locale.US, "%.1f", course)) + ","
                + date + ",,,A");
        writeSentence("GPGGA," + clock + "," + position + ",1,"
                + (Double.isNaN(satellites) ? "" : String.format(Locale.US, "%02d", (int) satellites)) + ",,"
                + (Double.isNaN(altitude) ? "" : String.format(Locale.US, "%.1f", altitude)) + ",M,,M,,");
    }

    /**
     * Degrees as NMEA's (d)ddmm.mmmm and hemisphere, for example 47.5 with 2 digits gives
     * "4730.0000,N".
     */
    static String formatAngle(double degrees, int digits, char positive, char negative) {
        double abs = Math.abs(degrees);
        int whole = (int) abs;
        double minutes = (abs - whole) * 60.0;
        return String.format(Locale.US, "%0" + digits + "d%07.4f,%c", whole, minutes, degrees < 0 ? negative : positive);
    }

    /**
     * Writes $body*checksum, the checksum being the XOR of the body's characters in hex.
     */
    private void writeSentence(String body) throws IOException {
        int checksum = 0;
        for (int i = 0; i < body.length(); i++) {
            checksum ^= body.charAt(i);
        }
        this.writer.append('$').append(body).append(String.format(Locale.US, "*%02X\r\n", checksum));
    }
}
