package app.core;

/**
 * Tells the timer gauges whether to show the values held after the last line crossing (the
 * status codes' fallback variants, such as the finished lap's time and delta) instead of the
 * running ones: the lap indicator sets slot 32014 of its values to a non-zero state for a while
 * after a lap or split line is crossed, and back to 0 afterwards.
 */
public final class SessionDistance {
    private SessionDistance() {
    }

    public static boolean isActive(final AbstractProcessor processor) {
        final ValueCache values = processor != null ? processor.getCurrent() : null;
        if (values == null)
            return false;
        final int state = values.getInt(32014);
        return state != 0 && state != Integer.MAX_VALUE;
    }
}
