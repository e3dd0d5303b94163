/*
 * Task that resumes a GoogleApiClientImpl through a weak reference, so the pending task does not
 * keep the client alive.
 */
package app.core;

import java.lang.ref.WeakReference;

final class WeakResumeCallback extends BaseTask2 {
    private WeakReference<GoogleApiClientImpl> clientRef;

    WeakResumeCallback(GoogleApiClientImpl client) {
        clientRef = new WeakReference<>(client);
    }

    @Override
    public final void process() {
        GoogleApiClientImpl client = clientRef.get();
        // If the client has already been collected, processing does nothing.
        if (client != null) {
            client.resume();
        }
    }
}
