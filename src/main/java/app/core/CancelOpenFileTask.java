/*
 * Cancels a pending open-file callback on the owner's drive client, then releases a semaphore so a
 * waiting thread can continue. The release always runs, even when the request has no listener.
 */
package app.core;

import java.util.concurrent.Semaphore;

final class CancelOpenFileTask implements Runnable {
    private final DriveFileDownloader owner;
    private final DriveFileDownloader.DownloadState request;
    private final Semaphore doneSignal;

    public CancelOpenFileTask(DriveFileDownloader owner, DriveFileDownloader.DownloadState request, Semaphore doneSignal) {
        this.owner = owner;
        this.request = request;
        this.doneSignal = doneSignal;
    }

    @Override
    public final void run() {
        DriveFileDownloader client = this.owner;
        DriveFileDownloader.DownloadState id = this.request;
        Semaphore task = this.doneSignal;
        // A request without a listener has nothing registered, so only the signal is given.
        if (id.listener != null) {
            client.driveClient.cancelOpenFileCallback(id.listener);
        }
        task.release();
    }
}
