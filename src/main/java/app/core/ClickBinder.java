package app.core;

import android.view.View;

/**
 * Binds a view that runs an action when clicked (buttons of the device, channel and export
 * screens): HandlerClickListener runs the action, bindClick shows the view's state from it.
 */
public final class ClickBinder {

    private ClickBinder() {
    }

    /**
     * Shows or hides the view and enables it as the action says.
     */
    public static void bindClick(View view, Action2 action) {
        view.setEnabled(action.isEnabled());
        view.setVisibility(action.isVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs its action on a click while the action is enabled.
     */
    public static final class HandlerClickListener implements View.OnClickListener {
        private final Action2 action;

        public HandlerClickListener(Action2 action) {
            this.action = action;
        }

        @Override
        public final void onClick(View view) {
            if (action.isEnabled()) {
                // the tapped view: a row's overflow action anchors its menu on it
                action.execute(view);
            }
        }
    }
}
