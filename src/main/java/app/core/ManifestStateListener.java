/*
 * Forwards each state change to the ApiClient's handler as message code 1, carrying the new value
 * as a Boolean, so it is handled on that handler's thread.
 */
package app.core;

final class ManifestStateListener implements StateMonitor.Listener {
    private final ApiClient handlerHolder;

    @Override
    public final void onStateChanged(boolean z) {
        this.handlerHolder.handler.sendMessage(this.handlerHolder.handler.obtainMessage(1, Boolean.valueOf(z)));
    }

    ManifestStateListener(ApiClient apiClient) {
        this.handlerHolder = apiClient;
    }
}
