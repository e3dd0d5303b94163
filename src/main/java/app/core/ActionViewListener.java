package app.core;

/**
 * Listener for event when the action view is expanded or collapsed.
 */
public interface ActionViewListener {
	void onActionViewExpanded();

	void onActionViewCollapsed();
}
