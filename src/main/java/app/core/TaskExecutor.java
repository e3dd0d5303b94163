package app.core;

/**
 * Runs pieces of work on one thread, now or after a delay.
 */
public interface TaskExecutor {
    void post(Runnable runnable);

    void postDelayed(Runnable runnable, long delayMs);

    void removeCallbacks(Runnable runnable);

    /**
     * Ends a thread of its own; an executor on a shared thread does nothing.
     */
    void close();
}
