/*
 * Wraps a ByteBuffer as an InputStream; each read consumes bytes from the buffer's current
 * position, and available() reports how many remain.
 */
package app.core;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ByteBufferInputStream extends InputStream {
    private ByteBuffer buffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public final int available() {
        return this.buffer.remaining();
    }

    @Override
    public final int read() {
        if (this.buffer.hasRemaining()) {
            // Masking with 0xff returns 0 to 255, so a stored byte of -1 comes back as 255 and is
            // not mistaken for end of stream.
            return this.buffer.get() & 0xff;
        }
        return -1;
    }

    @Override
    public final int read(byte[] b, int off, int len) {
        if (!this.buffer.hasRemaining()) {
            return -1;
        }

        // The request is clamped to what is left: asking for 100 bytes with 40 remaining copies 40
        // and returns 40.
        len = Math.min(len, this.buffer.remaining());
        this.buffer.get(b, off, len);
        return len;
    }
}
