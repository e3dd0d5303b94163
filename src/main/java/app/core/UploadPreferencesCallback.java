/*
 * Adapts the two Drive callback outcomes into one UploadPreferencesResult handed to the stored
 * callback.
 */
package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DrivePreferencesApi;

final class UploadPreferencesCallback extends DriveCallbacksBase {
    private final DrivePreferencesImpl owner;
    private final ResultCallback<DrivePreferencesApi.FileUploadPreferencesResult> callback;

    UploadPreferencesCallback(DrivePreferencesImpl owner, ResultCallback<DrivePreferencesApi.FileUploadPreferencesResult> resultCallback) {
        this.owner = owner;
        this.callback = resultCallback;
    }

    @Override
    public final void onFailure(Status status) {
        // Failure keeps the given status and leaves preferences null.
        this.callback.setResult(new UploadPreferencesResult(this.owner, status, null));
    }

    @Override
    public final void onResult(ContentsParcelable contentsParcelable) {
        // Success always reports RESULT_SUCCESS with the preferences taken from the parcel's
        // contents.
        this.callback.setResult(new UploadPreferencesResult(this.owner, Status.RESULT_SUCCESS, contentsParcelable.contents));
    }
}
