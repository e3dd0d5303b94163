/*
 * Forwards connection callbacks into the shared ApiClient2 state, holding client.lock for each
 * update, and writes into client.result. A state change is handled at once unless the pending
 * result has a resolution and no retry is queued. In that case one retry is scheduled, and the
 * next state change is handled directly.
 */
package app.core;

import android.os.Bundle;

final class ConnectedStateListener implements DownloadEventListener {
    private final ApiClient2 client;

    ConnectedStateListener(ApiClient2 client) {
        this.client = client;
    }

    @Override
    public final void onSaveState(Bundle bundle) {
        // The lock covers the restore, the result and the notify, so other holders of client.lock
        // never see a restored state without SUCCESS.
        this.client.lock.lock();
        try {
            this.client.restoreState(bundle);
            this.client.result = ConnectionResult.SUCCESS;
            this.client.notifyStateChanged();
        } finally {
            this.client.lock.unlock();
        }
    }

    @Override
    public final void onEvent(ConnectionResult result) {
        this.client.lock.lock();
        try {
            this.client.result = result;
            this.client.notifyStateChanged();
        } finally {
            this.client.lock.unlock();
        }
    }

    @Override
    public final void onStateChanged(int causeCode, boolean reconnecting) {
        this.client.lock.lock();
        try {
            // A second call after a scheduled retry finds retryPending true, clears it and handles
            // the change, so at most one retry is scheduled in a row.
            if (this.client.retryPending || this.client.pendingResult == null || !this.client.pendingResult.hasResolution()) {
                this.client.retryPending = false;
                this.client.handleStateChange(causeCode, reconnecting);
                return;
            }
            this.client.retryPending = true;
            this.client.retryHandler.scheduleRetry(causeCode);
        } finally {
            this.client.lock.unlock();
        }
    }
}
