/*
 * Runs a FormatTask as a cancellable cache task: run opens, processes and always closes it,
 * recording any exception, and getResult reports the task's state, or Empty after a failure.
 */
package app.core;

public final class TaskWrapper implements CacheTask {
    public boolean completed;
    public Exception exception;
    private boolean cancelled;
    public final FormatTask task;

    public TaskWrapper(FormatTask task) {
        this.task = task;
    }

    @Override
    public final void run(CacheTask.CacheTaskCallback cacheTaskCallback) {
        this.completed = false;
        // Once cancelled, run skips the task entirely yet still marks itself completed; the flag
        // is never reset.
        if (!this.cancelled) {
            this.exception = null;
            try {
                // process runs only when open returns true, but close runs either way.
                if (this.task.open()) {
                    this.task.process();
                }
            } catch (Exception e) {
                this.exception = e;
            } finally {
                this.task.close();
            }
        }
        this.completed = true;
    }

    @Override
    public final void cancel() {
        this.cancelled = true;
        this.task.cancel();
    }

    @Override
    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final FormatTask.State getResult() {
        if (this.exception == null) {
            try {
                return this.task.getState();
            } catch (Exception e) {
                this.exception = e;
            }
        }
        return FormatTask.State.Empty;
    }
}
