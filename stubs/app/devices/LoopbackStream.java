// Part of the device stand-ins (devices are not rebuilt): what the streaming ones share. Listens on
// this machine (127.0.0.1, a free port) and sends whoever connects the device's messages every
// tenth of a second, on a clock in UTC that starts at the connection.
package app.devices;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class LoopbackStream implements AutoCloseable {
    private final ServerSocket server;

    LoopbackStream() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /** Starts serving; the device calls it once its fields are set. */
    final void start(String name) {
        Thread thread = new Thread(this::serve, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** What the device sends in this tenth of a second of the connection. */
    abstract byte[] messages(Calendar time, int step);

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                OutputStream out = socket.getOutputStream();
                Calendar time = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                for (int step = 0; ; step++) {
                    out.write(messages(time, step));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the app closed the link, or close() stopped the device
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
