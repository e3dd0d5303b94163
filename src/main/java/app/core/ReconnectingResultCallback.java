/*
 * Result callback that clears the client's registry entry and may reconnect the client. It then
 * passes the status on to the waiting holder, and can finally disconnect another API client.
 */
package app.core;

import com.google.android.gms.common.api.Status;

final class ReconnectingResultCallback implements ResultListener2 {
    private final GoogleApiClientImpl client;
    private final ResultHolder callback;
    private final boolean disconnectAfter;
    private final ApiClient3 apiClient;

    ReconnectingResultCallback(GoogleApiClientImpl client, ResultHolder callback, boolean disconnect, ApiClient3 apiClient) {
        this.client = client;
        this.callback = callback;
        this.disconnectAfter = disconnect;
        this.apiClient = apiClient;
    }

    @Override
    public final void onResult(Result result) {
        Status status = (Status) result;
        // The registry entry is cleared before any reconnect. The reconnect only happens when
        // status.ᵙ() is true and the client is still connected.
        ApiRegistry.get(this.client.clientKey).clear();
        if (status.ᵙ() && this.client.isConnected()) {
            this.client.reconnect();
        }
        // The status is delivered before the optional disconnect, so the holder gets it either
        // way.
        this.callback.setResult(status);
        if (this.disconnectAfter) {
            this.apiClient.disconnect();
        }
    }
}
