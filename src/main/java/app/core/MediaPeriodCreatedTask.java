/*
 * Captures a dispatcher, a listener and a media period id. When run, it hands the listener and the
 * id to the dispatcher's mediaPeriodCreated lambda method, so the notification can be run later as
 * a plain Runnable.
 */
package app.core;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

public final class MediaPeriodCreatedTask implements Runnable {
    private final MediaSourceEventListener.EventDispatcher dispatcher;
    private final MediaSourceEventListener listener;
    private final MediaSource.MediaPeriodId mediaPeriodId;

    public MediaPeriodCreatedTask(MediaSourceEventListener.EventDispatcher eventDispatcher, MediaSourceEventListener mediaSourceEventListener, MediaSource.MediaPeriodId mediaPeriodId) {
        this.dispatcher = eventDispatcher;
        this.listener = mediaSourceEventListener;
        this.mediaPeriodId = mediaPeriodId;
    }

    @Override
    public final void run() {
        this.dispatcher._lambda$mediaPeriodCreated$0(this.listener, this.mediaPeriodId);
    }
}
