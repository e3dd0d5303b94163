package app.core;

import android.view.MotionEvent;

/**
 * Utility methods for motion events.
 */
public final class MotionEvents {
    public static boolean isFromSource(MotionEvent event, int source) {
        return (event.getSource() & source) == source;
    }
}
