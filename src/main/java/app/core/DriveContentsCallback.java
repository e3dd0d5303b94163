/*
 * Turns Drive contents responses into a DriveContentsResult on the given result holder. Download
 * progress goes to an optional listener.
 */
package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;

final class DriveContentsCallback extends DriveStatusCallback {
    private final ApiResults.ResultHolder<DriveApi.DriveContentsResult> resultCallback;
    private final DriveFile.DownloadProgressListener progressListener;
    DriveContentsCallback(ApiResults.ResultHolder<DriveApi.DriveContentsResult> resultCallback, DriveFile.DownloadProgressListener downloadProgressListener) {
        this.resultCallback = resultCallback;
        this.progressListener = downloadProgressListener;
    }

    @Override
    public final void onFailure(Status status) {
        // A failure gives a result with the given status and no contents.
        this.resultCallback.setResult(new ContentsResultImpl(status, null));
    }

    @Override
    public final void onSuccess(DriveContentsParcel driveContentsParcel) {
        // An ephemeral parcel still gets contents wrapped in a ContentsManager, but its status
        // code is -1 instead of the shared Status constant.
        this.resultCallback.setResult(new ContentsResultImpl(driveContentsParcel.ephemeral ? new Status(-1) : Status.ﹹॱ, new ContentsManager(driveContentsParcel.contents)));
    }

    @Override
    public final void reportProgress(ProgressUpdate progressUpdate) {
        // The listener is optional; when it is null, progress updates are dropped.
        if (this.progressListener != null) {
            this.progressListener.onProgress(progressUpdate.bytesDownloaded, progressUpdate.bytesExpected);
        }
    }
}
