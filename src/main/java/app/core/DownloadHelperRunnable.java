/*
 * Wraps a download helper and a callback as a Runnable, so that whichever thread runs it hands the
 * stored callback to the helper's `_lambda$run$0` method.
 */
package app.core;

import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadHelper$1;

public final class DownloadHelperRunnable implements Runnable {
    private final DownloadHelper.Callback callback;
    private final DownloadHelper$1 helper;

    @Override
    public final void run() {
        helper._lambda$run$0(callback);
    }

    public DownloadHelperRunnable(DownloadHelper$1 helper, DownloadHelper.Callback callback) {
        this.helper = helper;
        this.callback = callback;
    }
}
