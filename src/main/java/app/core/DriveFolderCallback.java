/*
 * Turns Drive API callbacks into DriveFolder.DriveFolderResult values for the stored receiver. A
 * status-only callback delivers that status with no folder. A metadata response delivers success
 * with an AppFolderResult built from its metadata buffer.
 */
package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveFolder;

final class DriveFolderCallback extends DriveApiCallback {
    private final ResultDispatch.Receiver<DriveFolder.DriveFolderResult> resultCallback;

    @Override
    public final void onStatus(Status status) {
        this.resultCallback.deliver(new DriveFolderResultImpl(status, null));
    }

    @Override
    public final void onMetadata(DriveMetadataResponse driveMetadataResponse) {
        this.resultCallback.deliver(new DriveFolderResultImpl(Status.RESULT_SUCCESS, new AppFolderResult(driveMetadataResponse.metadataBuffer)));
    }

    public DriveFolderCallback(ResultDispatch.Receiver<DriveFolder.DriveFolderResult> receiver) {
        this.resultCallback = receiver;
    }
}
