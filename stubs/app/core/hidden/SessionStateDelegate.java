package app.core.hidden;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Set;

import app.core.AppSingleton;
import app.core.AuthProxy;
import app.core.Layers;
import app.core.Task;

/**
 * Stand-in for the hidden session state delegate (resolver key 15) that a screen starts in onResume
 * and stops in onPause. Once started it reports the session state to the registered callback: the
 * session mode read from the licence state (the trial's, as AuthProxy reads it) and no channel
 * selection. It reports on the main thread, after the screen's onResume.
 */
public final class SessionStateDelegate {
    private final AppSingleton app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Task.StateCallback callback;
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onStateChanged(null, null, new AuthProxy(app));
            }
        }
    };

    public SessionStateDelegate(Context context, AppSingleton app, boolean background) {
        this.app = app;
    }

    /** The channels of a selection: none. */
    public static Set \u02cb(Layers.Layer selection) {
        return Collections.emptySet();
    }

    /** Registers the callback the state goes to. */
    public void \u02cb(Task.StateCallback callback) {
        this.callback = callback;
    }

    public void start() {
        handler.post(report);
    }

    /** Stops reporting. */
    public void \u1d35\u02d1() {
        handler.removeCallbacks(report);
        callback = null;
    }
}
