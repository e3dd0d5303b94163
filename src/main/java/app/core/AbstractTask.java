package app.core;

/**
 * The work of a Task. It runs on the task's worker and reports its outcome once through target,
 * the task it completes, then drops target.
 */
public abstract class AbstractTask<T> {
    /** The task this work completes; null once the outcome is reported. */
    public Task<T> target;

    /**
     * Does the work. Work that completes later (a request, a device reply) keeps target and
     * completes it then.
     */
    public void execute() {
    }

    /**
     * Starts the work; by default that is execute.
     */
    public void startWorker() {
        execute();
    }

    /**
     * Stops work that is still running; by default there is nothing to stop.
     */
    public void stopWorker() {
    }

    /**
     * Whether the work retries by itself after a failure.
     */
    public boolean isRetryable() {
        return false;
    }

    /**
     * Called after the work reported a failure.
     */
    protected void onFailed() {
    }

    /**
     * Reports the outcome to the task, once.
     */
    protected final void finish(T value, Exception error) {
        Task<T> task = target;
        if (task != null) {
            target = null;
            task.complete(value, error);
        }
    }
}
