/*
 * Runnable that holds a dropped-frame count and an elapsed time in milliseconds. When run, it
 * hands both to the given video event dispatcher, so the report is made on whatever thread runs
 * it.
 */
package app.core;

import com.google.android.exoplayer2.video.VideoRendererEventListener;

public final class DroppedFramesRunnable implements Runnable {
    private final VideoRendererEventListener.EventDispatcher listener;
    private final int frameCount;
    private final long elapsedMs;

    @Override
    public final void run() {
        this.listener._lambda$droppedFrames$3(this.frameCount, this.elapsedMs);
    }

    public DroppedFramesRunnable(VideoRendererEventListener.EventDispatcher dispatcher, int frameCount, long elapsedMs) {
        this.listener = dispatcher;
        this.frameCount = frameCount;
        this.elapsedMs = elapsedMs;
    }
}
