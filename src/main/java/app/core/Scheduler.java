package app.core;

/**
 * The two executors that tasks and their callbacks run on: a worker, which is a thread of its own
 * when asked for one and the client's shared executor otherwise, and the main thread. close()
 * ends a worker thread of its own.
 */
public final class Scheduler {
    public final TaskExecutor worker;
    public final TaskExecutor mainThread;
    private final boolean ownThread;

    /**
     * name names the worker thread and keyed is handed on with it; both are used only with a
     * thread of its own.
     */
    public Scheduler(BaseClient client, boolean ownThread, String name, boolean keyed) {
        this.ownThread = ownThread;
        this.worker = ownThread ? client.newRequest(name, keyed) : client.createTask();
        this.mainThread = client.createTask();
    }

    public final void close() {
        if (this.ownThread) {
            this.worker.close();
        }
    }
}
