/*
 * Holds an SsMediaSource and, when run, calls its startLoadingManifest method, so manifest loading
 * can be started by anything that executes a Runnable.
 */
package app.core;

import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

public final class SsManifestRunnable implements Runnable {
    private final SsMediaSource source;

    @Override
    public final void run() {
        this.source.startLoadingManifest();
    }

    public SsManifestRunnable(SsMediaSource ssMediaSource) {
        this.source = ssMediaSource;
    }
}
