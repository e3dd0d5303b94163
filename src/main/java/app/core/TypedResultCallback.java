package app.core;

import com.google.android.gms.common.api.Status;

/**
 * A result callback with separate handlers for a result and for a failure status.
 */
public abstract class TypedResultCallback<R extends Result> implements ResultCallback<R>  {
    /**
     * Subclasses must also implement onResult, which this class leaves abstract.
     */
    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);
}
