/*
 * Remote API call that runs doExecute and turns its outcome into completion of a shared
 * ResultHolder2. A reported Status completes the task with a CameraResult, and a runtime exception
 * completes it with that exception unchanged. onDispatch routes remote failures into these two
 * paths.
 */
package app.core;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

abstract class TaskRemoteCall<T> extends ApiCall {
    protected final ResultHolder2<T> task;

    public TaskRemoteCall(int requestCallIndex, ResultHolder2<T> task) {
        super(requestCallIndex);
        this.task = task;
    }

    @Override
    public void onStatus(Status status) {
        task.complete(new CameraResult(status));
    }

    @Override
    public void onRuntimeError(RuntimeException runtimeError) {
        task.complete(runtimeError);
    }

    @Override
    public void onComplete(PendingResultTracker tracker, boolean done) {
    }

    @Override
    public final void onDispatch(ApiClient4.ApiRequest<?> remoteService) throws DeadObjectException {
        try {
            this.doExecute(remoteService);
        } catch (DeadObjectException e) {
            this.onStatus(ApiCallback.toStatus(e));
            throw e;
        } catch (RemoteException e) {
            this.onStatus(ApiCallback.toStatus(e));
        } catch (RuntimeException e) {
            this.onRuntimeError(e);
        }
    }

    protected abstract void doExecute(ApiClient4.ApiRequest<?> remoteService) throws RemoteException;
}
