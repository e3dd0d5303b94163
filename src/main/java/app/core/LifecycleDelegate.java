/*
 * Defers lifecycle steps until a target holder exists. onCreate, onStart and onResume each wrap
 * their step in a PendingAction. If the target is already set, the action runs at once; otherwise
 * it is queued, any bundle is merged into savedState, and attach receives a dispatcher bound to
 * this delegate.
 */
package app.core;

import android.os.Bundle;

import java.util.LinkedList;

public abstract class LifecycleDelegate<T extends ActivityHolder>
{

    public T target;

    public Bundle savedState;

    LinkedList<PendingAction> pendingActions;

    private final ResultCallback2<T> holder = new ResultDispatcher(this);

    protected abstract void attach(ResultCallback2<T> callback);

    public final void trimToState(int state)
    {
        // Removes queued actions from the tail while their state is at or above the given one, so
        // earlier, lower-state steps stay queued.
        while (!this.pendingActions.isEmpty() && this.pendingActions.getLast().getState() >= state)
        {
            this.pendingActions.removeLast();
        }
    }

    private void enqueue(Bundle bundle, PendingAction action)
    {
        if (this.target != null)
        {
            action.apply(this.target);
            return;
        }

        if (this.pendingActions == null)
        {
            this.pendingActions = new LinkedList<>();
        }
        this.pendingActions.add(action);

        if (bundle != null)
        {
            if (this.savedState == null)
            {
                // The first bundle is cloned, and later bundles are merged with putAll, so newer
                // values replace older ones under the same key.
                this.savedState = (Bundle) bundle.clone();
            }
            else
            {
                this.savedState.putAll(bundle);
            }
        }

        // attach is called for every queued action, not only the first one.
        this.attach(this.holder);
    }

    public final void onCreate(Bundle bundle)
    {
        this.enqueue(bundle, new OnCreateState(this, bundle));
    }

    public final void onStart()
    {
        this.enqueue(null, new StartedStateListener(this));
    }

    public final void onResume()
    {
        this.enqueue(null, new StateResumeListener(this));
    }

    interface PendingAction
    {
        int getState();

        void apply(ActivityHolder activity);
    }
}
