/*
 * Captures a dispatcher, a listener, a media period id and media load data. When run, it passes
 * the last three to the dispatcher's upstreamDiscarded lambda method, so that notification can run
 * later as a plain Runnable.
 */
package app.core;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

public final class UpstreamDiscardedTask implements Runnable {
    private final MediaSourceEventListener.EventDispatcher dispatcher;
    private final MediaSourceEventListener listener;
    private final MediaSource.MediaPeriodId mediaPeriodId;
    private final MediaSourceEventListener.MediaLoadData mediaLoadData;

    public UpstreamDiscardedTask(MediaSourceEventListener.EventDispatcher eventDispatcher, MediaSourceEventListener mediaSourceEventListener, MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.MediaLoadData mediaLoadData) {
        this.dispatcher = eventDispatcher;
        this.listener = mediaSourceEventListener;
        this.mediaPeriodId = mediaPeriodId;
        this.mediaLoadData = mediaLoadData;
    }

    @Override
    public final void run() {
        this.dispatcher._lambda$upstreamDiscarded$7(this.listener, this.mediaPeriodId, this.mediaLoadData);
    }
}
