/*
 * A task that, when run under the lock, hands the ConnectionResult stored at construction to
 * onConnectionResult on the apiClient field of the ApiConnectTask it was given.
 */
package app.core;

import javax.annotation.concurrent.GuardedBy;

final class UnregisterTask extends BaseTask {
    private final ApiConnectTask apiClient;
    private final ConnectionResult mConnectionResult;

    UnregisterTask(ApiConnectTask apiClient, ApiConnection apiConnection, ConnectionResult connectionResult) {
        super(apiConnection);
        this.apiClient = apiClient;
        this.mConnectionResult = connectionResult;
    }

    @Override
    @GuardedBy("mLock")
    public final void runLocked() {
        this.apiClient.apiClient.onConnectionResult(this.mConnectionResult);
    }
}
