package app.core;

/**
 * Decodes the bytes that a connection receives (or an import reads) into records for the
 * listener. decode may put bytes to send back into output (null when there is no way back) and
 * returns how long, in milliseconds, the caller may wait before the next call.
 */
public abstract class BaseDecoder {
    public SelectionListener listener;
    public ProgressListener progressListener;

    public abstract int decode(ChunkBuffer input, ChunkBuffer output);

    /**
     * Forgets the state of the stream, for example after a reconnect or between imported files.
     */
    public void reset() {
    }

    /**
     * The link is about to close; a decoder with a closing exchange queues it here.
     */
    public void shutdown() {
    }

    /**
     * A time base: the clock offset in milliseconds and the time it was taken at.
     */
    public void onTimestamp(long offset, long time) {
    }

    public interface ProgressListener {
        void onProgress(BaseDecoder decoder, long offset, long time);
    }
}
