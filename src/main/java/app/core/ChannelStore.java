package app.core;

/**
 * An input field of a FrameSink: the bytes of a device reply that the channel equations read
 * (the "raw" field). A write replaces the bytes; the SensorValues resolved from equations over the
 * field read the bytes last written.
 */
public final class ChannelStore {
    private byte[] bytes = new byte[0];
    private int length;

    public final void write(byte[] data, int offset, int length) {
        if (this.bytes.length < length) {
            this.bytes = new byte[length];
        }
        System.arraycopy(data, offset, this.bytes, 0, length);
        this.length = length;
    }

    /**
     * The count bytes from offset as one big-endian number, unsigned or signed (two's complement);
     * NaN when the bytes written do not reach that far.
     */
    final double readNumber(int offset, int count, boolean signed) {
        if (offset < 0 || count < 1 || count > 8 || offset + count > this.length) {
            return Double.NaN;
        }
        long value = 0;
        for (int i = 0; i < count; i++) {
            value = value << 8 | (this.bytes[offset + i] & 0xff);
        }
        if (signed && count < 8 && (value & 1L << (count * 8 - 1)) != 0) {
            value -= 1L << (count * 8);
        }
        return signed || count < 8 || value >= 0 ? value : value + 0x1p64;
    }
}
