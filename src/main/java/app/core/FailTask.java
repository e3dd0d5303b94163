/*
 * A task that, when run under the lock, reports a failed binding to its callback with a
 * ConnectionResult built from code 16 and null.
 */
package app.core;

import javax.annotation.concurrent.GuardedBy;

final class FailTask extends BaseTask {
    private final ServiceClient.Callback mCallback;

    FailTask(ApiConnectTask apiClient, ApiConnection apiConnection, ServiceClient.Callback callback) {
        super(apiConnection);
        this.mCallback = callback;
    }

    @Override
    @GuardedBy("mLock")
    public final void runLocked() {
        this.mCallback.onServiceBinding(new ConnectionResult(16, null));
    }
}
