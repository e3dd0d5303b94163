/*
 * Runnable that stores a decoder name and two millisecond values, and when run passes them to the
 * ExoPlayer video EventDispatcher's decoder-initialized handler. Keeping the values in final
 * fields lets the call be deferred until run() while still using exactly those values.
 */
package app.core;

import com.google.android.exoplayer2.video.VideoRendererEventListener;

public final class VideoDecoderInitTask implements Runnable {
    private final VideoRendererEventListener.EventDispatcher dispatcher;
    private final String decoderName;
    private final long initializedTimestampMs;
    private final long initializationDurationMs;

    @Override
    public final void run() {
        dispatcher._lambda$decoderInitialized$1(decoderName, initializedTimestampMs, initializationDurationMs);
    }

    /**
     * Values are stored as given with no checks, so run() forwards exactly what was passed in
     * here.
     */
    public VideoDecoderInitTask(VideoRendererEventListener.EventDispatcher dispatcher,
                                String decoderName,
                                long initializedTimestampMs,
                                long initializationDurationMs) {
        this.dispatcher = dispatcher;
        this.decoderName = decoderName;
        this.initializedTimestampMs = initializedTimestampMs;
        this.initializationDurationMs = initializationDurationMs;
    }
}
