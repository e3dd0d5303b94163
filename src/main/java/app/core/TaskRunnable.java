/*
 * Defers a job: running it passes the job to the dispatcher's task queue to execute.
 */
package app.core;

final class TaskRunnable implements Runnable {
    private final Dispatcher owner;
    private final Job task;

    TaskRunnable(Dispatcher dispatcher, Job task) {
        this.owner = dispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        this.owner.taskQueue.execute(this.task);
    }
}
