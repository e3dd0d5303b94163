/*
 * Calls onChanged on each object the weak listener list hands to accept, casting it to
 * AppSettings.Listener; AppSettings passes one per change.
 */
package app.core;

public final class SettingsNotifier implements WeakList.RefConsumer
{
	// the model.

	private AppSettings settings;

	// construction.

	public SettingsNotifier(AppSettings settings)
	{
		this.settings = settings;
	}

	// RefConsumer implementation.

	@Override
	public final void accept(Object o)
	{
		AppSettings.Listener l = (AppSettings.Listener)o;

		l.onChanged();
	}
}
