/*
 * Runs queued tasks one at a time on the caller's thread, waiting a second between checks while
 * the queue is empty. It stops when cancelled, or when noMoreTasks is set and the queue is empty.
 * cancel also cancels whatever task is running.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class SequentialRunner implements CacheTask {
    public final List<CacheTask> pendingTasks = new ArrayList();
    public CacheTask currentTask;
    public boolean noMoreTasks = false;
    private volatile boolean cancelled;

    @Override
    public final void run(CacheTask.CacheTaskCallback callback) {
        while(!this.cancelled) {
            CacheTask task = null;
            synchronized(this) {
                if (this.pendingTasks.size() > 0) {
                    task = this.pendingTasks.remove(0);
                }

                // currentTask is null while idle, so cancel only reaches a task that is actually
                // running.
                this.currentTask = task;
            }

            if (task != null) {
                // The task runs outside the lock so cancel can take the lock and stop it mid-run.
                task.run(null);
                continue;
            } else if (this.noMoreTasks) {
                return;
            }

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }

    }

    @Override
    public final void cancel() {
        this.cancelled = true;
        synchronized(this) {
            if (this.currentTask != null) {
                this.currentTask.cancel();
            }

        }
    }

    @Override
    public final boolean isCancelled() {
        return this.cancelled;
    }
}
