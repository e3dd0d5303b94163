/*
 * Delivers a service binding result for one Api to a TaskDispatcher held only through a weak
 * reference, so the callback does not keep the dispatcher alive; once it is collected, results are
 * dropped. Preconditions.checkState requires the call to run on the dispatcher's handler looper.
 * Under the dispatcher's lock, and only while it is in state 0, a failed result is passed on with
 * the Api and the autoManage flag, then a reconnect runs if needed.
 */
package app.core;

import android.os.Looper;

import java.lang.ref.WeakReference;

final class ServiceBindingCallback implements ServiceClient.Callback {
    private final Api<?> api;
    final boolean autoManage;
    private final WeakReference<TaskDispatcher> clientRef;

    public ServiceBindingCallback(TaskDispatcher taskDispatcher, Api<?> api, boolean autoManage) {
        this.clientRef = new WeakReference(taskDispatcher);
        this.api = api;
        this.autoManage = autoManage;
    }

    @Override
    public final void onServiceBinding(ConnectionResult connectionResult) {
        TaskDispatcher taskDispatcher = this.clientRef.get();
        boolean onHandlerThread;
        if (taskDispatcher != null) {
            if (Looper.myLooper() == taskDispatcher.callbackHolder.handler.getLooper()) {
                onHandlerThread = true;
            } else {
                onHandlerThread = false;
            }
            Preconditions.checkState(onHandlerThread,
                    "onReportServiceBinding must be called on the GoogleApiClient handler thread");
            taskDispatcher.lock.lock();
            try {
                if (TaskDispatcher.isInState(taskDispatcher, 0)) {
                    // Successful results are not forwarded; they lead only to the reconnect check.
                    if (!connectionResult.isSuccess()) {
                        taskDispatcher.onServiceBound(connectionResult, this.api, this.autoManage);
                    }
                    if (taskDispatcher.needsReconnect()) {
                        taskDispatcher.reconnect();
                    }
                }
            } finally {
                taskDispatcher.lock.unlock();
            }
        }
    }
}
