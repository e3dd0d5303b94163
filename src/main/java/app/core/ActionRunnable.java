/*
 * Adapts an ActionOwner to Runnable so each run calls performAction.
 */
package app.core;

final class ActionRunnable implements Runnable {
	private final ActionOwner owner;

	ActionRunnable(ActionOwner owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.performAction();
	}
}
