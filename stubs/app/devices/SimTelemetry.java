// Stand-in for a racing simulator that gives its car's telemetry over UDP (a device, not rebuilt):
// listens on this machine (127.0.0.1) at the port that the app's device model asks at, and
// answers the app's commands (three little-endian ints: 0, 0, command) as such a simulator does:
// 0 gets the handshake (car, driver, id, version, track, layout; names in UTF-16 fields of 50
// bytes), 1 starts the car's updates to the sender (10 per second: speed in m/s at byte 16, the
// world position in metres at bytes 316, 320 and 324, little-endian floats), 3 stops them.
package app.devices;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class SimTelemetry implements AutoCloseable {
    private final DatagramSocket socket;
    private final float speed;
    private final List<Integer> commands = new ArrayList<>();
    private volatile SocketAddress subscriber;

    /** A car driving along the world's x axis at this speed (m/s). */
    public SimTelemetry(int port, float speed) throws SocketException {
        this.speed = speed;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread receiver = new Thread(this::receive, "sim-commands");
        receiver.setDaemon(true);
        receiver.start();
        Thread sender = new Thread(this::send, "sim-updates");
        sender.setDaemon(true);
        sender.start();
    }

    public synchronized List<Integer> commands() {
        return new ArrayList<>(commands);
    }

    private void receive() {
        byte[] data = new byte[64];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                int command = ByteBuffer.wrap(data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                synchronized (this) {
                    commands.add(command);
                }
                if (command == 0) {
                    ByteBuffer handshake = ByteBuffer.allocate(208).order(ByteOrder.LITTLE_ENDIAN);
                    name(handshake, "Test car");
                    name(handshake, "Driver");
                    handshake.putInt(1).putInt(1);
                    name(handshake, "Test track");
                    name(handshake, "full");
                    socket.send(new DatagramPacket(handshake.array(), 208, packet.getSocketAddress()));
                } else if (command == 1) {
                    subscriber = packet.getSocketAddress();
                } else if (command == 3) {
                    subscriber = null;
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static void name(ByteBuffer out, String name) {
        byte[] utf16 = name.getBytes(StandardCharsets.UTF_16LE);
        out.put(utf16).position(out.position() + 50 - utf16.length);
    }

    private void send() {
        for (int step = 0; !socket.isClosed(); step++) {
            SocketAddress to = subscriber;
            try {
                if (to != null) {
                    ByteBuffer update = ByteBuffer.allocate(328).order(ByteOrder.LITTLE_ENDIAN);
                    update.putFloat(16, speed);
                    update.putFloat(316, step * speed / 10f);
                    update.putFloat(320, 12f);
                    update.putFloat(324, 0f);
                    socket.send(new DatagramPacket(update.array(), 328, to));
                }
                Thread.sleep(100);
            } catch (IOException | InterruptedException e) {
                // closed
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
