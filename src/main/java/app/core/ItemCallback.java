/*
 * Selects each consumed item, which accept casts to AccountSettings.ListItem before calling
 * select().
 */
package app.core;

public final class ItemCallback implements WeakList.RefConsumer {
	private AccountSettings slf;

	public ItemCallback(AccountSettings slf) {
		this.slf = slf;
	}

	@Override
	public final void accept(Object item) {
		((AccountSettings.ListItem)item).select();
	}
}
