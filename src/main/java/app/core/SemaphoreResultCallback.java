package app.core;

import java.util.concurrent.Semaphore;

final class SemaphoreResultCallback implements FailureListener {
    private final Downloader.DownloadState resultHolder;
    private final Semaphore completionSignal;

    public SemaphoreResultCallback(Downloader.DownloadState resultHolder, Semaphore completionSignal) {
        this.resultHolder = resultHolder;
        this.completionSignal = completionSignal;
    }

    @Override
    public final void onFailure(Exception e) {
        Downloader.DownloadState holder = this.resultHolder;
        Semaphore signal = this.completionSignal;
        // Stored before release. A thread that acquires the semaphore then sees the exception.
        holder.exception = e;
        signal.release();
    }
}
