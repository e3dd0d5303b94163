package app.core;

import android.view.View;

/**
 * Shows a color item on a view: the view takes the item's color and its visible and enabled
 * state.
 */
public final class ColorBinder {
    private ColorBinder() {
    }

    /**
     * The adapter calls this when a row is bound (refresh false) and on each change of the row's
     * item (refresh true); both show the item's current state.
     */
    public static void bind(View view, ColorItem item, boolean refresh) {
        view.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
        view.setEnabled(item.isEnabled());
        view.setBackgroundColor(item.getColor());
    }
}
