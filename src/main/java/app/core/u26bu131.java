/*
 * An abstract handle for a result of type R that subclasses must make cancellable, awaitable with
 * a timeout and able to deliver to a listener. The status callback and sort key hooks throw
 * UnsupportedOperationException unless overridden.
 */
package app.core;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

public abstract class u26bu131<R extends u26du406> {
    public abstract void cancel();

    public abstract boolean isCanceled();

    public abstract R await(long timeout, TimeUnit unit);

    public abstract void setResultCallback(ResultListener2<? super R> resultListener2);

    public interface StatusCallback {
        void onStatus(Status status);
    }

    public void setStatusCallback(StatusCallback statusCallback) {
        throw new UnsupportedOperationException();
    }

    public Integer getSortKey() {
        throw new UnsupportedOperationException();
    }
}
