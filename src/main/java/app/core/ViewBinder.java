package app.core;

import android.view.View;

/**
 * Shows a view's state from the action it stands for: enabled and visible as the action says, and
 * a circle's texts.
 */
public final class ViewBinder {

    private ViewBinder() {
    }

    public static void bind(View view, BaseItem2 action) {
        view.setEnabled(action.isEnabled());
        view.setVisibility(action.isVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * A circle shows the action's texts as well: its label big, its hint small, its description
     * below them.
     */
    public static void bind(InfoCircleView view, BaseInfoSource action) {
        bind(view, (BaseItem2) action);
        view.setBigText(action.getLabel());
        view.setSmallText(action.getHint());
        view.setDescriptionText(action.getDescription());
    }
}
