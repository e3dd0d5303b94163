/*
 * A mutable pair of float coordinates with value equality, plus a shared executor that runs tasks
 * on the main thread.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class PointF2 {
    public float x;
    public float y;
    /**
     * This is initialised with the class, so its Handler binds to the main looper as soon as
     * PointF2 is first loaded.
     */
    public static final Executor MAIN_EXECUTOR = new MainThreadExecutor();

    static {
        new DirectExecutor();
    }

    public PointF2() {
    }

    public PointF2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    static final class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        public MainThreadExecutor() {
        }

        @Override
        public final void execute(Runnable runnable) {
            // Tasks are queued on the main looper and run later, even when execute is called from
            // the main thread.
            this.handler.post(runnable);
        }
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        } else if(other != null && this.getClass() == other.getClass()) {
            PointF2 point = (PointF2) other;
            // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
            return Float.compare(point.x, this.x) != 0 ? false : Float.compare(point.y, this.y) == 0;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // The zero test is also true for -0.0, so both zeros hash to 0; for example, (1.0, 0.0)
        // hashes to 31 * floatToIntBits(1.0).
        int result = this.x != 0.0F ? Float.floatToIntBits(this.x) : 0;
        result = 31 * result + (this.y != 0.0F ? Float.floatToIntBits(this.y) : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "PointF(" + this.x + ", " + this.y + ")";
    }
}
