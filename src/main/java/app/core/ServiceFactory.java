/*
 * Client built on an application Context. It returns one mapper and one task queue, both created
 * at construction, and builds a new ServiceTask for each task request.
 */
package app.core;

import android.content.Context;

public final class ServiceFactory extends BaseClient {
    private final Context appContext;
    private final BaseMapper stateStore;
    private final TaskQueue taskQueue;

    public ServiceFactory(Context appContext) {
        this.appContext = appContext;
        this.stateStore = new BindingMapper();
        this.taskQueue = new TaskQueue();
    }

    @Override
    public final BaseMapper createResult() {
        return this.stateStore;
    }

    @Override
    public final TaskQueue getSettings() {
        return this.taskQueue;
    }

    @Override
    public final TaskExecutor createTask() {
        Context context = this.appContext;
        return new ServiceTask(context, false, null, false);
    }

    /**
     * Unlike createTask, which passes false, null and false, this variant sets the flag to true
     * and carries the request id and key.
     */
    @Override
    public final TaskExecutor newRequest(String requestId, boolean key) {
        Context context = this.appContext;
        return new ServiceTask(context, true, requestId, key);
    }
}
