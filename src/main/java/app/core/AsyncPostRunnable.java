/*
 * When the ReadyNotifier reports ready, posts a PostReadyRunnable wrapping this listener to the
 * ApiClient's handler, so the follow-up runs on that handler's thread.
 */
package app.core;

final class AsyncPostRunnable implements ReadyNotifier.Listener {
    final ApiClient.ApiRequest outer;

    @Override
    public final void onReady() {
        this.outer.apiClient.handler.post(new PostReadyRunnable(this));
    }

    AsyncPostRunnable(ApiClient.ApiRequest apiRequest) {
        this.outer = apiRequest;
    }
}
