package app.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wakes a camera on its Wi-Fi network before it is asked for its info: sendInfoCommand sends
 * Wake-on-LAN packets (six 0xFF bytes, then the MAC address sixteen times) to the camera's
 * address, on a thread of its own (registry).
 */
public final class ConnectionModule {
    private static final int WAKE_PORT = 9;

    final AppContext context;
    public final Scheduler registry;

    public ConnectionModule(AppContext context) {
        this.context = context;
        this.registry = new Scheduler(context.getFileHelper(), true, ConnectionModule.class.getSimpleName(), false);
    }

    /**
     * Sends count wake packets to the camera at ipAddress with the MAC address macAddress
     * ("aa:bb:cc:dd:ee:ff" or without separators). Completes with TRUE once they are sent; with
     * no address or MAC there is nothing to wake and it completes at once.
     */
    public final Task<Boolean> sendInfoCommand(String ipAddress, String macAddress, int count) {
        Task<Boolean> task = new Task<Boolean>(registry);
        task.action = new WakeTask(ipAddress, macAddress, count);
        return task;
    }

    static byte[] wakePacket(String macAddress) {
        String hex = macAddress.replaceAll("[^0-9A-Fa-f]", "");
        if (hex.length() != 12) {
            return null;
        }
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] packet = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xFF;
        }
        for (int i = 0; i < 16; i++) {
            System.arraycopy(mac, 0, packet, 6 + 6 * i, 6);
        }
        return packet;
    }

    final class WakeTask extends AbstractTask<Boolean> {
        private final String ipAddress;
        private final String macAddress;
        private final int count;

        WakeTask(String ipAddress, String macAddress, int count) {
            this.ipAddress = ipAddress;
            this.macAddress = macAddress;
            this.count = count;
        }

        @Override
        public final void execute() {
            byte[] packet = macAddress != null ? wakePacket(macAddress) : null;
            if (ipAddress == null || packet == null) {
                finish(Boolean.TRUE, null);
                return;
            }
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                context.getNotifier().attachDatagram(socket);
                DatagramPacket datagram = new DatagramPacket(packet, packet.length, InetAddress.getByName(ipAddress), WAKE_PORT);
                for (int i = 0; i < count; i++) {
                    socket.send(datagram);
                }
                finish(Boolean.TRUE, null);
            } catch (IOException e) {
                finish(null, e);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }
}
