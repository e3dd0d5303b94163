package app.core;

import android.view.View;

/**
 * Shows a view's state from the action it stands for: enabled and visible as the action says.
 */
public final class ViewBinder {

    private ViewBinder() {
    }

    public static void bind(View view, BaseItem2 action) {
        view.setEnabled(action.isEnabled());
        view.setVisibility(action.isVisible() ? View.VISIBLE : View.GONE);
    }
}
