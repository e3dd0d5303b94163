package app.core;

import android.view.View;

/**
 * Runs its action when the view is clicked, while the action is enabled.
 */
public final class ClickListenerAdapter implements View.OnClickListener {
    private final BaseItem2 action;

    public ClickListenerAdapter(BaseItem2 action) {
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        if (action.isEnabled() && action instanceof Action2) {
            // The clicked view goes along: actions anchor their menus on it.
            ((Action2) action).execute(view);
        }
    }
}
