/*
 * Decodes 20-byte GPS notifications that arrive on handle 0 into records passed to onResult. Bytes
 * 0 to 7 pack the date, time, dilution, satellite count and accuracy into bit fields. Bytes 8 to
 * 19 hold fixed-width integers for latitude, longitude, speed and height, and each field's
 * all-ones value becomes NaN. When both coordinates and a usable date are present, syncClock is
 * called before the record is built. One UTC calendar is reused for every packet under the
 * object's lock.
 */
package app.core;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class GpsDataParser
extends AutoConnector {

    /**
     * Copied from Constants once and written under key 0 of every record.
     */
    private final int sampleInterval;
    /**
     * Reused for every packet and only touched inside the synchronized block of onValueChanged.
     */
    private final GregorianCalendar calendar;
    private final TimeZone utc;

    public GpsDataParser(AppContext appContext, ExpertCommandBuilder expertCommandBuilder, File file, boolean onlyImei) {
        super(appContext, expertCommandBuilder, file, onlyImei);
        // Handle 0 queued here is the only handle onValueChanged decodes.
        this.queueRequest(0, expertCommandBuilder.profile, "0000ffe1-0000-1000-8000-00805f9b34fb", 2);
        sampleInterval = Constants.SAMPLE_INTERVAL;
        calendar = new GregorianCalendar();
        utc = TimeZone.getTimeZone("UTC");
    }

    @Override
    public synchronized void setTimeOffset(long minTimestamp, long maxTimestamp) {

    }

    @Override
    public void onValueChanged(int handle, byte[] messageBytes) {
        synchronized (this) {
            block23 : {
                // Other handles or lengths produce no record; the labeled block lets each
                // rejection jump straight to the return.
                if (handle != 0 || messageBytes.length != 20) break block23;
                int year = messageBytes[0] & 31;
                // The low three month bits are bits 5 to 7 of byte 0, and bit 0 of byte 1 is bit
                // 3. For example, byte 0 = 0xA6 gives a year field of 6 and low month bits 5, and
                // byte 1 = 0x00 leaves the month at 5.
                int month = (0xFF & messageBytes[0]) >> 5 & 7 | (messageBytes[1] & 1) << 3;
                int pdop = (0xFF & messageBytes[1]) >> 1 & 127;
                int day = messageBytes[2] & 31;
                int hour = (0xFF & messageBytes[2]) >> 5 & 7 | (messageBytes[3] & 3) << 3;
                int minute = (0xFF & messageBytes[3]) >> 2 & 63;
                int second = messageBytes[4] & 63;
                // The top two bits of byte 4 plus byte 5 shifted left by 2 give a 10-bit value
                // from 0 to 1023, so values above 999 fail the range check below.
                int millis = (0xFF & messageBytes[4]) >> 6 & 3 | (0xFF & messageBytes[5]) << 2;
                int satellites = messageBytes[6] & 15;
                int accuracy = (0xFF & messageBytes[6]) >> 4 & 15 | (0xFF & messageBytes[7]) << 4;
                int latitude_i = (int) ByteReader.DialogParams.readLongBE(messageBytes, 8, 4, false);
                int longitude_i = (int) ByteReader.DialogParams.readLongBE(messageBytes, 12, 4, false);
                int speed = (int) ByteReader.DialogParams.readLongBE(messageBytes, 16, 2, false);
                int height = (int) ByteReader.DialogParams.readLongBE(messageBytes, 18, 2, false);
                // A zero year field drops the packet without emitting any record.
                if (year <= 0) break block23;
                long timestamp = Long.MAX_VALUE;
                // If any field is out of range, timestamp stays Long.MAX_VALUE and the record is
                // still emitted but marked invalid.
                if (month > 0 && month <= 12 && day > 0 && hour <= 23 && minute <= 59 && second <= 59 && millis <= 999) {
                    this.calendar.clear();
                    this.calendar.setTimeZone(this.utc);
                    // Fields 1, 2, 5, 11, 12, 13, 14 and 15 are YEAR, MONTH (zero-based, hence
                    // month - 1), DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND, MILLISECOND and
                    // ZONE_OFFSET, and the year field counts from 2018.
                    this.calendar.set(1, year += 2018);
                    this.calendar.set(2, month - 1);
                    this.calendar.set(5, day);
                    this.calendar.set(11, hour);
                    this.calendar.set(12, minute);
                    this.calendar.set(13, second);
                    this.calendar.set(14, millis);
                    this.calendar.set(15, 0);
                    timestamp = this.calendar.getTimeInMillis();
                }
                // Each all-ones raw value (127, 4095, -1, 65535) becomes NaN; any other value is
                // scaled. For example, height 6000 gives 6000 / 10 - 500 = 100.0.
                double hdop = pdop != 127 ? (double) pdop / 10.0 : Double.NaN;
                double acc = accuracy != 4095 ? (double) accuracy / 10.0 : Double.NaN;
                double latitude = latitude_i != -1 ? (double) latitude_i / 1.0E7 : Double.NaN;
                double longitude = longitude_i != -1 ? (double) longitude_i / 1.0E7 : Double.NaN;
                double speedMS = speed != 65535 ? (double) speed / 100.0 : Double.NaN;
                double alt = height != 65535 ? (double)height / 10.0 - 500.0 : Double.NaN;
                boolean valid = !Double.isNaN(longitude) && !Double.isNaN(latitude) && timestamp != Long.MAX_VALUE;
                long minTimestamp = Long.MAX_VALUE;
                if (valid) {
                    if (timestamp != Long.MAX_VALUE) {
                        // Subtracts the monotonic uptime in milliseconds from the fix time before
                        // both values go to syncClock.
                        minTimestamp = timestamp - System.nanoTime() / 1000000;
                    }
                    this.syncClock(minTimestamp, timestamp);
                }
                RecordBuffer recordBuffer = new RecordBuffer();
                recordBuffer.putInt(12, 1);
                recordBuffer.putInt(0, this.sampleInterval);
                if (!valid) {
                    // Byte key 16 is set only for invalid fixes, while key 30003 below carries the
                    // same flag as 1 or 0.
                    recordBuffer.putByte(16, (byte) 1);
                }
                recordBuffer.appendLong(1, timestamp);
                // Degrees are multiplied by 6,000,000 and rounded, so 47.5 becomes 285,000,000,
                // and NaN is written as Integer.MAX_VALUE.
                recordBuffer.appendIntRange(3, !Double.isNaN(latitude *= 6.0E6) ? (int) Math.round(latitude) : Integer.MAX_VALUE, !Double.isNaN(longitude *= 6.0E6) ? (int) Math.round(longitude) : Integer.MAX_VALUE);
                // Multiplying by 0.2777… is the same as dividing the scaled speed by 3.6.
                recordBuffer.appendScaledDouble(4, speedMS *= 0.2777777777777778);
                recordBuffer.appendScaledDouble(5, alt);
                recordBuffer.appendScaledDouble(6, acc);
                recordBuffer.appendInt(30002, satellites);
                recordBuffer.appendInt(30003, valid ? 1 : 0);
                recordBuffer.appendScaledDouble(30004, hdop);
                this.onResult(recordBuffer);
            }
            return;
        }
    }
}
