package app.core;

import java.nio.charset.StandardCharsets;

/**
 * A byte chunk handed between a connection's transport and its decoders: the bytes
 * data[offset .. offset + mLength) are the content. The array may be the buffer's own or one
 * that a caller put in by reference.
 */
public final class ChunkBuffer {
    public byte[] data;
    public int mLength;
    public int offset;
    public boolean finished;

    public ChunkBuffer() {
        this(1024);
    }

    public ChunkBuffer(int capacity) {
        this.data = new byte[capacity];
        reset();
    }

    /**
     * Empties the buffer; the array is kept.
     */
    public final void reset() {
        mLength = 0;
        offset = 0;
        finished = false;
    }

    /**
     * Moves the content to the start of the array, so that data[0 .. mLength) holds it.
     */
    public final void prepare() {
        if (offset != 0) {
            System.arraycopy(data, offset, data, 0, mLength);
            offset = 0;
        }
    }

    /**
     * Appends length bytes of source from start. Returns false, leaving the content as it was,
     * when they do not fit into the array.
     */
    public final boolean append(byte[] source, int start, int length) {
        if (length <= 0) {
            return true;
        }
        if (offset + mLength + length > data.length) {
            prepare();
            if (mLength + length > data.length) {
                return false;
            }
        }
        System.arraycopy(source, start, data, offset + mLength, length);
        mLength += length;
        return true;
    }

    /**
     * Drops count bytes from the front of the content.
     */
    public final void discard(int count) {
        if (count >= mLength) {
            reset();
        } else if (count > 0) {
            offset += count;
            mLength -= count;
        }
    }

    /**
     * Takes the next line ended by CR or LF off the front of the content and returns it without
     * its end. Returns null while no whole line is buffered.
     */
    public final String readLine() {
        for (int i = 0; i < mLength; i++) {
            byte b = data[offset + i];
            if (b == '\r' || b == '\n') {
                String line = new String(data, offset, i, StandardCharsets.ISO_8859_1);
                discard(i + 1);
                return line;
            }
        }
        return null;
    }
}
