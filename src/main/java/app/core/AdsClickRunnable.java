/*
 * Holds an AdsMediaSource.ComponentListener and, when run, calls its _lambda$onAdClicked$1 method,
 * so that call can be handed to anything that executes a Runnable.
 */
package app.core;

import com.google.android.exoplayer2.source.ads.AdsMediaSource;

public final class AdsClickRunnable implements Runnable {
    private final AdsMediaSource.ComponentListener listener;

    @Override
    public final void run() {
        this.listener._lambda$onAdClicked$1();
    }

    public AdsClickRunnable(AdsMediaSource.ComponentListener componentListener) {
        this.listener = componentListener;
    }
}
