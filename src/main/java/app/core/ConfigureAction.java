/*
 * Menu action that passes the clicked view to the widget's view host; it is enabled while the
 * environment is not loading, and visible outside edit mode when the widget has a timer key.
 */
package app.core;

public final class ConfigureAction extends Action2 {
    private TimerWidgetBase outer;

    public ConfigureAction(TimerWidgetBase widget) {
        this.outer = widget;
    }

    @Override
    public final boolean isEnabled() {
        return !outer.isLoading();
    }

    @Override
    public final boolean isVisible() {
        return !outer.channelProvider.active && outer.getTimerKey() != null;
    }

    @Override
    public final void execute(Object view) {
        outer.viewHost.onItemClick(view);
    }
}
