// Stand-in for a GPS receiver that sends NMEA 0183 over Wi-Fi (a device, not rebuilt): listens on
// this machine (127.0.0.1, a free port) and sends whoever connects a fix every tenth of a second
// as such a receiver does: $GPRMC and $GPGGA sentences, each with its checksum, for a position
// that moves north at the given speed.
package app.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

public final class NmeaGps extends LoopbackStream {
    private final double latitude;
    private final double longitude;
    private final double knots;

    public NmeaGps(double latitude, double longitude, double knots) throws IOException {
        this.latitude = latitude;
        this.longitude = longitude;
        this.knots = knots;
        start("nmea-gps");
    }

    @Override
    byte[] messages(Calendar time, int step) {
        double north = latitude + step * knots * 1852 / 36000 / 111195.0;
        String hms = String.format(Locale.US, "%1$tH%1$tM%1$tS.%2$02d", time, time.get(Calendar.MILLISECOND) / 10);
        String lat = degrees(north, 2, north >= 0 ? "N" : "S");
        String lon = degrees(longitude, 3, longitude >= 0 ? "E" : "W");
        String date = String.format(Locale.US, "%1$td%1$tm%1$ty", time);
        time.add(Calendar.MILLISECOND, 100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(sentence(String.format(Locale.US, "GPRMC,%s,A,%s,%s,%.1f,0.0,%s,,,A", hms, lat, lon, knots, date)));
        out.writeBytes(sentence(String.format(Locale.US, "GPGGA,%s,%s,%s,1,09,0.9,12.0,M,47.0,M,,", hms, lat, lon)));
        return out.toByteArray();
    }

    /** ddmm.mmmm (or dddmm.mmmm) and the hemisphere. */
    private static String degrees(double value, int width, String hemisphere) {
        double abs = Math.abs(value);
        int whole = (int) abs;
        return String.format(Locale.US, "%0" + width + "d%07.4f,%s", whole, (abs - whole) * 60, hemisphere);
    }

    private static byte[] sentence(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("$%s*%02X\r\n", body, sum).getBytes(StandardCharsets.US_ASCII);
    }
}
