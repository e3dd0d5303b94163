package app.core;

/**
 * Reads an OBD adapter's reply line as hex bytes. matches checks that the line answers a request
 * for a PID (as ObdPollCommand2.formatPid writes it: mode byte, then the PID bytes) and leaves
 * start at the first data byte after that header.
 */
public final class ResponseParser {
    public final HexStringParser scanner;
    public int start;

    public ResponseParser() {
        this.scanner = new HexStringParser();
    }

    public final boolean matches(String line, int pid) {
        int length = pid < 0x10000 ? 2 : pid < 0x1000000 ? 3 : 4;
        scanner.parse(line);
        start = 0;
        if (scanner.byteCount < length) {
            return false;
        }
        // The reply's first byte is the mode plus 0x40; the PID bytes follow unchanged.
        int mode = (pid >>> (8 * (length - 1))) & 0xFF;
        if ((scanner.bytes[0] & 0xFF) != mode + 0x40) {
            return false;
        }
        for (int i = 1; i < length; i++) {
            int expected = (pid >>> (8 * (length - 1 - i))) & 0xFF;
            if ((scanner.bytes[i] & 0xFF) != expected) {
                return false;
            }
        }
        start = length;
        return true;
    }
}
