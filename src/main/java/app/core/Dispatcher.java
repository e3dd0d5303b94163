/*
 * Declares posting of Runnable tasks, now or delayed, and a query for whether the dispatcher is
 * busy.
 */
package app.core;

public abstract class Dispatcher
{
	public abstract void post(Runnable paramRunnable);

	public abstract void postDelayed(Runnable paramRunnable);

	public abstract boolean isBusy();
}
