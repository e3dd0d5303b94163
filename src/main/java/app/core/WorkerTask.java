package app.core;

public final class WorkerTask<T> extends AbstractTask<T> {
    private final Task.Supplier<Task<T>> workerFactory;
    private int retriesLeft;
    private final int retryDelay;
    private CancelHandle2 worker;
    private boolean retryPending;
    private final Scheduler owner;

    public WorkerTask(Scheduler scheduler, Task.Supplier<Task<T>> workerFactory, int retries, int delay) {
        this.workerFactory = workerFactory;
        this.retriesLeft = retries;
        this.retryDelay = delay;
        this.owner = scheduler;
    }

    @Override
    public final boolean isRetryable() {
        return true;
    }

    /**
     * Clears retryPending first, because a running worker means no retry is queued.
     */
    @Override
    public final synchronized void startWorker() {
        this.retryPending = false;
        this.worker = this.workerFactory.get().subscribe(new Task.ResultCallback<T>() {
            @Override
            public final void onComplete(T result, Exception error) {
                WorkerTask.this.onResult(result, error);
            }
        });
        // A null handle means the factory could not subscribe. The error is reported once and the
        // callback is dropped.
        if (this.worker == null) {
            IllegalStateException error = new IllegalStateException("Dead worker thread");
            if (this.callback != null) {
                this.callback.deliver(null, error);
                this.callback = null;
                onFailed();
            }
        }
    }

    @Override
    public final synchronized void stopWorker() {
        // Also cancels a retry that is waiting on the timer.
        if (this.retryPending) {
            this.owner.timer.cancel(this);
        }
        if (this.worker != null) {
            this.worker.cancel();
            this.worker = null;
        }
    }

    final synchronized void onResult(T result, Exception error) {
        // A null worker means the task was stopped or already answered, so a late result is
        // dropped.
        if (this.worker != null) {
            this.worker = null;
            if (error == null) {
                if (this.callback != null) {
                    this.callback.deliver(result, null);
                    this.callback = null;
                }
            } else if (this.retriesLeft > 0) {
                this.retriesLeft -= 1;
                this.retryPending = true;
                this.owner.timer.schedule(this, this.retryDelay);
            } else if (this.callback != null) {
                this.callback.deliver(null, error);
                this.callback = null;
                if (error != null) {
                    onFailed();
                }
            }
        }
    }
}
