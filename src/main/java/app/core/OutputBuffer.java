/*
 * Growable direct byte buffer that also carries per-frame ranges and bookkeeping fields. append
 * copies chunks in and enlarges the buffer when they do not fit. reset returns every field to its
 * constructed values so the object can be reused.
 */
package app.core;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;

public final class OutputBuffer {
    public final WeakReference<PacketQueue> owner;
    public ByteBuffer buffer;
    public HashMap<Integer, Range2> frames;
    public long lastTimestamp;
    public int pendingCount;
    public int flags;
    public boolean flushed;

    public OutputBuffer(int capacity, WeakReference<PacketQueue> owner) {
        this.owner = owner;
        this.buffer = ByteBuffer.allocateDirect(capacity);
        this.frames = new HashMap<>();
        this.lastTimestamp = -1;
        this.pendingCount = 0;
        this.flags = 0;
        this.flushed = false;
    }

    public final void reset() {
        this.buffer.clear();
        this.frames.clear();
        this.lastTimestamp = -1;
        this.pendingCount = 0;
        this.flags = 0;
        this.flushed = false;
    }

    public static final class Range2 {
        public final int start;
        public final int end;

        public Range2(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public final void append(ByteBuffer chunk) {
        // Grows the buffer (at least doubling) when the chunk does not fit
        if (this.buffer.capacity() - this.buffer.position() < chunk.remaining()) {
            // The new capacity is the larger of twice the old one and exactly enough. For example,
            // capacity 8 at position 6 with a 20-byte chunk gives max(16, 26) = 26.
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(this.buffer.capacity() << 1, this.buffer.position() + chunk.remaining()));
            // flip limits the old buffer to its written bytes, so put copies only those and leaves
            // the new buffer positioned right after them, ready for the chunk.
            this.buffer.flip();
            grown.put(this.buffer);
            this.buffer = grown;
        }
        this.buffer.put(chunk);
    }
}
