/*
 * Holds a download task and the Throwable it failed with, so that the failure can be handed to the
 * task's `_lambda$run$1` method later on whichever thread runs this Runnable.
 */
package app.core;

import com.google.android.exoplayer2.offline.DownloadManager;

public final class DownloadTaskFailureRunnable implements Runnable {
    private final Throwable error;
    private final DownloadManager.Task task;

    @Override
    public final void run() {
        task._lambda$run$1(error);
    }

    public DownloadTaskFailureRunnable(DownloadManager.Task task, Throwable error) {
        this.task = task;
        this.error = error;
    }
}
