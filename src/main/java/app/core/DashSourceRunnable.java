/*
 * Holds a DashMediaSource and, when run, calls its _lambda$new$0 method, letting that call be
 * scheduled like any Runnable.
 */
package app.core;

import com.google.android.exoplayer2.source.dash.DashMediaSource;

public final class DashSourceRunnable implements Runnable {
    private final DashMediaSource source;

    @Override
    public final void run() {
        this.source._lambda$new$0();
    }

    public DashSourceRunnable(DashMediaSource dashMediaSource) {
        this.source = dashMediaSource;
    }
}
