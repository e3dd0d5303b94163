package app.core;

import java.util.HashMap;

/**
 * Settings handed to a decoder or a device command, keyed by small integers. Each value is a byte
 * chunk: numbers are stored little-endian, strings as their bytes, and a flag is set by the mere
 * presence of its key.
 */
public final class ChunkMap {
    public final HashMap<Integer, byte[]> entries = new HashMap<>();

    public final void putInt(int key, int value) {
        entries.put(key, new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) });
    }

    public final void putLong(int key, long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        entries.put(key, bytes);
    }

    /** The stored int, or defaultValue when the key is absent or holds fewer than four bytes. */
    public final int getInt(int key, int defaultValue) {
        byte[] bytes = entries.get(key);
        if (bytes == null || bytes.length < 4) {
            return defaultValue;
        }
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    /**
     * A flag is set when its key is present with no bytes or with a first byte other than 0 (the
     * OBD-II settings store "no CAN protocol" as the single byte 0).
     */
    public final boolean getBoolean(int key) {
        byte[] bytes = entries.get(key);
        return bytes != null && (bytes.length == 0 || bytes[0] != 0);
    }
}
