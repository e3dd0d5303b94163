// Stand-in for an ELM327-type OBD-II adapter (a device, not rebuilt): listens on this machine
// (127.0.0.1, a free port) as a Wi-Fi adapter does, and answers the commands that the app sends
// the way such an adapter does: AT commands with OK (ATZ with its version line), echo until ATE0,
// mode 01 requests from the vehicle values that it is given (the support masks 0100, 0120, ...
// are worked out from them), NO DATA for what the vehicle has not, and "?" for what it cannot
// read. Each answer ends with the '>' prompt. Everything received is kept in order (commands()).
package app.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ObdAdapter implements AutoCloseable {
    private final ServerSocket server;
    private final Map<Integer, byte[]> values = new TreeMap<>();
    private final List<String> commands = new ArrayList<>();
    private final Thread thread;
    private boolean echo = true;

    public ObdAdapter() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        thread = new Thread(this::serve, "obd-adapter");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The vehicle's answer to mode 01 pid: its data bytes. */
    public synchronized ObdAdapter set(int pid, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        values.put(pid, bytes);
        return this;
    }

    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    if (b != '\r') {
                        line.write(b);
                        continue;
                    }
                    String command = line.toString(StandardCharsets.US_ASCII.name()).trim();
                    line.reset();
                    out.write(answer(command).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } catch (IOException e) {
                // the app closed the link, or close() stopped the adapter
            }
        }
    }

    synchronized String answer(String command) {
        commands.add(command);
        String text = (echo ? command + "\r" : "") + reply(command.toUpperCase().replace(" ", "")) + "\r\r>";
        return text;
    }

    private String reply(String command) {
        if (command.startsWith("AT")) {
            if (command.equals("ATZ")) {
                echo = true;
                return "\rELM327 v1.5";
            }
            if (command.startsWith("ATE")) {
                echo = command.equals("ATE1");
            }
            return "OK";
        }
        // A request may carry the number of answers expected after the pid ("010C1").
        if (command.length() < 4 || !command.matches("[0-9A-F]+")) {
            return "?";
        }
        if (!command.startsWith("01")) {
            return "NO DATA";
        }
        int pid = Integer.parseInt(command.substring(2, 4), 16);
        byte[] data = pid % 0x20 == 0 ? supportMask(pid) : values.get(pid);
        if (data == null) {
            return "NO DATA";
        }
        StringBuilder out = new StringBuilder(String.format("41 %02X", pid));
        for (byte d : data) {
            out.append(String.format(" %02X", d & 0xFF));
        }
        return out.toString();
    }

    /** Bit 31 stands for base + 1; the last bit says whether the next range has any pid. */
    private byte[] supportMask(int base) {
        int mask = 0;
        for (int pid : values.keySet()) {
            if (pid > base && pid <= base + 0x20) {
                mask |= 1 << (32 - (pid - base));
            } else if (pid > base + 0x20) {
                mask |= 1;
            }
        }
        if (mask == 0 && base > 0) {
            return null;
        }
        return new byte[] {(byte) (mask >>> 24), (byte) (mask >>> 16), (byte) (mask >>> 8), (byte) mask};
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
