/*
 * Replays, in order, each lifecycle step that the host's state number has reached on one callback.
 * onCreate receives the bundle saved under this key, or null when the host has no saved state.
 */
package app.core;

import android.os.Bundle;
import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleDispatch implements Runnable {
    private final LifecycleCallback callback;
    private final String key;
    private final LifecycleHost owner;

    LifecycleDispatch(LifecycleHost owner, LifecycleCallback callback, String key) {
        this.owner = owner;
        this.callback = callback;
        this.key = key;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Bundle bundle = null;
        // At state 0 no callback runs. At state 3, for example, onCreate, onStart and onResume
        // run, in that order.
        if (this.owner.state > 0) {
            LifecycleCallback lifecycleCallback = this.callback;
            if (this.owner.savedState != null) {
                bundle = this.owner.savedState.getBundle(this.key);
            }
            lifecycleCallback.onCreate(bundle);
        }
        if (this.owner.state >= 2) {
            this.callback.onStart();
        }
        if (this.owner.state >= 3) {
            this.callback.onResume();
        }
        if (this.owner.state >= 4) {
            this.callback.onStop();
        }
        if (this.owner.state >= 5) {
            this.callback.onDestroy();
        }
    }
}
