/*
 * Captures a dispatcher, a listener, load event info and media load data. When run, it passes the
 * last three to the dispatcher's loadStarted lambda method. This lets the load-started
 * notification run later, wherever the Runnable is executed.
 */
package app.core;

import com.google.android.exoplayer2.source.MediaSourceEventListener;

public final class LoadStartedTask implements Runnable {
    private final MediaSourceEventListener.EventDispatcher dispatcher;
    private final MediaSourceEventListener listener;
    private final MediaSourceEventListener.LoadEventInfo loadEventInfo;
    private final MediaSourceEventListener.MediaLoadData mediaLoadData;

    public LoadStartedTask(MediaSourceEventListener.EventDispatcher eventDispatcher, MediaSourceEventListener mediaSourceEventListener, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
        this.dispatcher = eventDispatcher;
        this.listener = mediaSourceEventListener;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
    }

    @Override
    public final void run() {
        this.dispatcher._lambda$loadStarted$2(this.listener, this.loadEventInfo, this.mediaLoadData);
    }
}
