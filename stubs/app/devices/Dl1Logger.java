// Stand-in for a data logger that streams the DL1 binary format over Wi-Fi (a device, not
// rebuilt): listens on this machine (127.0.0.1, a free port) and sends whoever connects a drive
// at 10 Hz as such a logger does: a UTC time message (55) every second, a time stamp (9, in
// 10 ms steps) and a GPS position (10: longitude, latitude in 1e-7 degrees, accuracy in mm)
// every tenth of a second. log() gives the same drive as the file such a logger saves. Each message is
// its opcode, its payload (big-endian) and the byte sum of both.
package app.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class Dl1Logger extends LoopbackStream {
    private final double latitude;
    private final double longitude;
    private final double metresPerStep;

    /** A drive northwards from the position, so many metres every tenth of a second. */
    public Dl1Logger(double latitude, double longitude, double metresPerStep) throws IOException {
        this.latitude = latitude;
        this.longitude = longitude;
        this.metresPerStep = metresPerStep;
        start("dl1-logger");
    }

    @Override
    byte[] messages(Calendar time, int step) {
        return step(latitude, longitude, metresPerStep, time, step);
    }

    /** A log file of the same drive, so many tenths of a second long, as such a logger saves it. */
    public static byte[] log(double latitude, double longitude, double metresPerStep, int steps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Calendar time = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        for (int step = 0; step < steps; step++) {
            byte[] messages = step(latitude, longitude, metresPerStep, time, step);
            out.write(messages, 0, messages.length);
        }
        return out.toByteArray();
    }

    /** The messages of one tenth of a second: the time each second, the time stamp, the position. */
    private static byte[] step(double latitude, double longitude, double metresPerStep, Calendar time, int step) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (step % 10 == 0) {
            time.set(Calendar.MILLISECOND, 0);
            out.write(timeMessage(time), 0, 10);
            time.add(Calendar.SECOND, 1);
        }
        out.write(message(9, step * 10, 3), 0, 5);
        double north = latitude + step * metresPerStep / 111195.0;
        out.write(message(10, (int) Math.round(longitude * 1e7), (int) Math.round(north * 1e7), 3000), 0, 14);
        return out.toByteArray();
    }

    private static byte[] timeMessage(Calendar time) {
        int year = time.get(Calendar.YEAR);
        return checksummed(new byte[] {55, (byte) time.get(Calendar.SECOND), (byte) time.get(Calendar.MINUTE),
                (byte) time.get(Calendar.HOUR_OF_DAY), (byte) time.get(Calendar.DAY_OF_MONTH),
                (byte) (time.get(Calendar.MONTH) + 1), (byte) (year >> 8), (byte) year, 0});
    }

    /** The opcode and a value of so many bytes, big-endian, with the checksum. */
    private static byte[] message(int opcode, int value, int bytes) {
        byte[] body = new byte[1 + bytes];
        body[0] = (byte) opcode;
        for (int i = 0; i < bytes; i++) {
            body[1 + i] = (byte) (value >> (8 * (bytes - 1 - i)));
        }
        return checksummed(body);
    }

    /** The opcode and 32-bit values, big-endian, with the checksum. */
    private static byte[] message(int opcode, int... values) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(opcode);
        for (int value : values) {
            body.write(value >> 24);
            body.write(value >> 16);
            body.write(value >> 8);
            body.write(value);
        }
        return checksummed(body.toByteArray());
    }

    private static byte[] checksummed(byte[] body) {
        byte[] out = new byte[body.length + 1];
        System.arraycopy(body, 0, out, 0, body.length);
        for (byte b : body) {
            out[body.length] += b;
        }
        return out;
    }
}
