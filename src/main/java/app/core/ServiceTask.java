package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A TaskExecutor over an Android Handler: on the main thread, or on a thread of its own when asked
 * for one.
 */
public final class ServiceTask implements TaskExecutor {
    private final HandlerThread thread;
    private final Handler handler;

    /**
     * name names the thread of its own; keyed runs that thread at background priority.
     */
    public ServiceTask(Context context, boolean ownThread, String name, boolean keyed) {
        if (ownThread) {
            thread = new HandlerThread(name != null ? name : "worker",
                    keyed ? android.os.Process.THREAD_PRIORITY_BACKGROUND : android.os.Process.THREAD_PRIORITY_DEFAULT);
            thread.start();
            handler = new Handler(thread.getLooper());
        } else {
            thread = null;
            handler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    @Override
    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    @Override
    public void close() {
        if (thread != null) {
            thread.quit();
        }
    }
}
