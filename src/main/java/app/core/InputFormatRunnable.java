/*
 * Packages a format change as a Runnable so the dispatch can be queued and run later; run passes
 * the captured format to the ExoPlayer dispatcher's input-format-changed handler.
 */
package app.core;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

public final class InputFormatRunnable implements Runnable {
    private final VideoRendererEventListener.EventDispatcher dispatcher;
    private final Format format;

    public InputFormatRunnable(VideoRendererEventListener.EventDispatcher eventDispatcher, Format format) {
        this.dispatcher = eventDispatcher;
        this.format = format;
    }

    @Override
    public final void run() {
        this.dispatcher._lambda$inputFormatChanged$2(this.format);
    }
}
