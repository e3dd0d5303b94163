/*
 * Mirrors ConnectedStateListener but writes client.pendingResult, the value that listener checks
 * before retrying. Each update runs under client.lock. State changes alternate: the first call
 * schedules a retry through autoRetryHandler, and the following call clears the flag and handles
 * the change.
 */
package app.core;

import android.os.Bundle;

final class ConnectionStateListener implements DownloadEventListener {
    private final ApiClient2 client;

    ConnectionStateListener(ApiClient2 client) {
        this.client = client;
    }

    @Override
    public final void onSaveState(Bundle bundle) {
        this.client.lock.lock();
        try {
            // No bundle state is restored here; only the pending result is set to SUCCESS.
            this.client.pendingResult = ConnectionResult.SUCCESS;
            this.client.notifyStateChanged();
        } finally {
            this.client.lock.unlock();
        }
    }

    @Override
    public final void onEvent(ConnectionResult result) {
        this.client.lock.lock();
        try {
            this.client.pendingResult = result;
            this.client.notifyStateChanged();
        } finally {
            this.client.lock.unlock();
        }
    }

    @Override
    public final void onStateChanged(int causeCode, boolean reconnecting) {
        this.client.lock.lock();
        try {
            // Unlike the other listener, there is no check on a resolution, so a retry is always
            // tried before the change is handled.
            if (this.client.retryPending) {
                this.client.retryPending = false;
                this.client.handleStateChange(causeCode, reconnecting);
                return;
            }
            this.client.retryPending = true;
            this.client.autoRetryHandler.scheduleRetry(causeCode);
        } finally {
            this.client.lock.unlock();
        }
    }
}
