package app.core;

/*
 * Message listener defines an interface to be notified about messages.
 *
 */
public interface MessageListener {
	/**
	 * Called to notify about a message.
	 *
	 * @param message the message
	 */
	public void onMessage(FileUtils2.MenuItemAttrs message);

}
