/*
 * Keeps a weakly held, synchronized set of pending API results. track adds a result and hooks its
 * callback. release detaches each result and either ties it to its service binder's death or
 * cancels it. failAllPending finishes every tracked result with a connection-lost status. Both
 * bulk methods loop over an array snapshot, so the set can change meanwhile.
 */
package app.core;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class PendingResultTracker2
{
    public static final Status CONNECTION_LOST_STATUS = new Status(8, "The connection to Google Play services was lost");
    /**
     * Weak keys let a result drop out of the set once nothing else references it.
     */
    final Set<BasePendingResult<?>> pendingResults = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));
    private final ResultCallback9 resultCallback = new ResultRemover(this);
    private final Map<Api.ApiKey<?>, Api.Client> clientCallbacks;
    private static final BasePendingResult<?>[] EMPTY_RESULTS_ARRAY = new BasePendingResult[0];

    public PendingResultTracker2(Map<Api.ApiKey<?>, Api.Client> clientCallbacks) { this.clientCallbacks = clientCallbacks; }

    final void track(BasePendingResult<? extends Result> result)
    {
        this.pendingResults.add(result);
        result.ˊ(this.resultCallback);
    }

    public final void release()
    {
        BasePendingResult<?>[] results = pendingResults.toArray(EMPTY_RESULTS_ARRAY);
        for (BasePendingResult result : results)
        {
            result.ˊ((ResultCallback9) null);
            // Results with no ᶥـ value are removed only when ᶫʻ is true; the rest stay tracked.
            if (result.ᶥـ() == null)
            {
                if (result.ᶫʻ())
                    this.pendingResults.remove(result);
            }
            else
            {
                result.ˏ(null);
                // The binder comes from the client registered under the result's api key.
                IBinder binder = this.clientCallbacks.get(((CallbackHelper.ApiMethod)result).getApiKey()).getServiceBinder();
                BinderDeathCallback onFinished;
                // A ready result, or one whose binder is alive, gets a BinderDeathCallback; only
                // the live-binder case also links it to death, and a failed link cancels the
                // result.
                if (result.isReady())
                {
                    onFinished = new BinderDeathCallback(result, null, binder, null);
                    result.ˊ(onFinished);
                }
                else if (binder != null && binder.isBinderAlive())
                {
                    onFinished = new BinderDeathCallback(result, null, binder, null);
                    result.ˊ(onFinished);

                    try
                    {
                        binder.linkToDeath(onFinished, 0);
                    }
                    catch (RemoteException e)
                    {
                        result.cancel();
                        ((ResultRegistry) null).remove(result.ᶥـ());
                    }
                }
                else
                {
                    // With no ready result and no live binder, the callback is cleared and the
                    // result is cancelled.
                    result.ˊ((ResultCallback9) null);
                    result.cancel();
                    ((ResultRegistry) null).remove(result.ᶥـ());
                }

                this.pendingResults.remove(result);
            }
        }

    }

    public final void failAllPending()
    {
        BasePendingResult<?>[] results = this.pendingResults.toArray(EMPTY_RESULTS_ARRAY);

        for (BasePendingResult<?> result : results)
        {
            result.ॱॱ(CONNECTION_LOST_STATUS);
        }

    }
}
