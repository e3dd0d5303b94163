/*
 * Pending lifecycle action for state 5 that, when applied, resumes the owning delegate's target
 * and ignores the host it is passed.
 */
package app.core;

final class StateResumeListener implements LifecycleDelegate.PendingAction
{
	private final LifecycleDelegate owner;
	
	StateResumeListener(final LifecycleDelegate owner) { this.owner = owner; }
	
	@Override public int getState() { return 5; }
	
	// Forwards onResume to the owner's target.
	@Override public void apply(final ActivityHolder host)
	{ this.owner.target.onResume(); }
}
