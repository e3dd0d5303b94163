/*
 * Adapts drive status callbacks to a ResultSetter. Success is reported as Status.RESULT_SUCCESS,
 * and an error Status is passed through unchanged.
 */
package app.core;

import com.google.android.gms.common.api.Status;

public final class StatusCallback extends DriveStatusCallback {
    private final ResultSetter<Status> callback;

    public StatusCallback(ResultSetter<Status> callback) {
        this.callback = callback;
    }

    @Override
    public final void onSuccess() {
        this.callback.setResult(Status.RESULT_SUCCESS);
    }

    @Override
    public final void onError(Status status) {
        this.callback.setResult(status);
    }
}
