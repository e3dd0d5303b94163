/*
 * Adapts status and contents notifications into a ContentsResultImpl for the wrapped result
 * callback. A bare status gives a result with no contents, while loaded contents are wrapped in a
 * ContentsManager under a success status.
 */
package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveApi;

final class DriveContentsCallback2 extends DriveStatusCallback {
    
    private final CallbackHelper.ResultCallback<DriveApi.DriveContentsResult> callback;

    DriveContentsCallback2(CallbackHelper.ResultCallback<DriveApi.DriveContentsResult> callback) {
        this.callback = callback;
    }
    
    @Override
    public final void onStatus(Status status) {
        callback.onResult(new ContentsResultImpl(status, null));
    }

    @Override
    public final void onContentsLoaded(DriveContentsParcel driveContentsParcel) {
        callback.onResult(new ContentsResultImpl(Status.RESULT_SUCCESS,
        		new ContentsManager(driveContentsParcel.contents)));
    }
}
