/*
 * Holds an AdsMediaSource.ComponentListener and, when run, calls its _lambda$onAdTapped$2 method,
 * so the call can run wherever a Runnable is executed.
 */
package app.core;

import com.google.android.exoplayer2.source.ads.AdsMediaSource;

public final class AdsTapRunnable implements Runnable {
    private final AdsMediaSource.ComponentListener listener;

    @Override
    public final void run() {
        this.listener._lambda$onAdTapped$2();
    }

    public AdsTapRunnable(AdsMediaSource.ComponentListener componentListener) {
        this.listener = componentListener;
    }
}
