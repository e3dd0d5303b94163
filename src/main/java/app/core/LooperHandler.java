/*
 * Handler subclass whose three constructors forward to the matching Handler constructors; the
 * no-argument one binds to the current thread's looper.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

public class LooperHandler extends Handler {
    private static volatile SharedStateHolder sharedState;

    public LooperHandler() {
    }

    public LooperHandler(Looper looper) {
        super(looper);
    }

    public LooperHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
