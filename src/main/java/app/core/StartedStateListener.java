/*
 * Pending lifecycle action tied to state 4; applying it calls onStart on the target of the
 * lifecycle delegate given at construction.
 */
package app.core;

final class StartedStateListener implements LifecycleDelegate.PendingAction {
    private final LifecycleDelegate stateMachine;

    StartedStateListener(final LifecycleDelegate stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public final int getState() {
        return 4;
    }

    @Override
    public final void apply(final ActivityHolder activityHolder) {
        stateMachine.target.onStart();
    }
}
