/*
 * Used as a task failure listener: it stores the exception in the shared DownloadState and
 * releases the semaphore, so a thread blocked on it can resume and check the exception.
 */
package app.core;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.Semaphore;

final class SemaphoreResultCallback implements OnFailureListener {
    private final DriveFileDownloader.DownloadState resultHolder;
    private final Semaphore completionSignal;

    public SemaphoreResultCallback(DriveFileDownloader.DownloadState resultHolder, Semaphore completionSignal) {
        this.resultHolder = resultHolder;
        this.completionSignal = completionSignal;
    }

    @Override
    public final void onFailure(Exception e) {
        DriveFileDownloader.DownloadState holder = this.resultHolder;
        Semaphore signal = this.completionSignal;
        // The exception is written before release, and the semaphore makes that write visible to
        // the thread whose acquire succeeds.
        holder.exception = e;
        signal.release();
    }
}
