/*
 * Deferred lifecycle step that calls onCreate on the owner's target with the saved-state bundle
 * captured when the step was built; getState reports 1.
 */
package app.core;

import android.os.Bundle;

final class OnCreateState implements LifecycleHelper.PendingAction {

    OnCreateState(final LifecycleHelper owner, final Bundle savedInstanceState) {
        this.owner = owner;
        this.savedInstanceState = savedInstanceState;
    }

    private final LifecycleHelper owner;
    private final Bundle savedInstanceState;

    @Override
    public final int getState() {
        return 1;
    }

    @Override
    public final void apply(final ActivityHolder activity) {
        owner.target.onCreate(savedInstanceState);
    }
}
