/*
 * Runnable that carries one decoder-initialized event (decoder name, timestamp and duration) and,
 * when run, passes them to the dispatcher's decoderInitialized lambda method.
 */
package app.core;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;

public final class DecoderInitializedRunnable implements Runnable {
    private final AudioRendererEventListener.EventDispatcher dispatcher;
    private final String decoderName;
    private final long initializationDuration;
    private final long initializedTimestamp;

    @Override
    public final void run() {
        // Arguments go in name, timestamp, duration order, matching the constructor's parameter
        // order rather than the field declarations.
        this.dispatcher._lambda$decoderInitialized$1(this.decoderName, this.initializedTimestamp, this.initializationDuration);
    }

    public DecoderInitializedRunnable(AudioRendererEventListener.EventDispatcher dispatcher, String decoderName, long initializedTimestamp, long initializationDuration) {
        this.dispatcher = dispatcher;
        this.decoderName = decoderName;
        this.initializedTimestamp = initializedTimestamp;
        this.initializationDuration = initializationDuration;
    }
}
