/*
 * Wraps an input stream and adds every byte consumed by read or skip to the public bytesRead
 * counter. Bytes moved before an InterruptedIOException are counted as well, so the total stays
 * accurate when a read is cut short.
 */
package app.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public final class CountingInputStream extends FilterInputStream {
    public long bytesRead = 0;
    public final long maxBytes;

    public CountingInputStream(InputStream inputStream, long maxBytes) {
        super(inputStream);
        this.maxBytes = maxBytes;
    }

    @Override
    public final boolean markSupported() {
        // Reporting no mark support means callers cannot reset and reread bytes that were already
        // counted.
        return false;
    }

    @Override
    public final int read() throws IOException {
        int b = this.in.read();
        // A return of -1 means end of stream, and nothing is added.
        if (b != -1) {
            ++this.bytesRead;
        }
        return b;
    }

    @Override
    public final int read(byte[] array, int start, int length) throws IOException {
        try {
            int n = this.in.read(array, start, length);
            if (n != -1) {
                this.bytesRead += n;
            }
            return n;
        } catch (InterruptedIOException e) {
            // The partial transfer is counted before the exception is passed on.
            this.bytesRead += e.bytesTransferred;
            throw e;
        }
    }

    @Override
    public final long skip(long n) throws IOException {
        try {
            long skip = this.in.skip(n);
            this.bytesRead += skip;
            return skip;
        } catch (InterruptedIOException e) {
            this.bytesRead += e.bytesTransferred;
            throw e;
        }
    }

}
