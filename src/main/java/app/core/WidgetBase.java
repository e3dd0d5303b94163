package app.core;

/**
 * Presenter of one page of the live screen (timer, gauges, position, camera). Each registers itself
 * with the live presenter under its page type when it is made.
 */
public abstract class WidgetBase extends Presenter {
    protected final AppContext context;
    protected final Environment2 environment;
    protected final HomeNavigator host;

    public WidgetBase(final Environment2 environment, final HomeNavigator host) {
        this.environment = environment;
        this.host = host;
        this.context = environment.appContext;
        environment.widgets.put(getType(), this);
    }

    public abstract Environment2.WidgetType getType();

    /** Called when the live screen's current page turns to or away from this page. */
    public void setVisible(final boolean visible) {
    }

    /** Redraws the page's views. */
    public void refreshView() {
    }

    /** Leaves edit mode (the page was left); nothing for pages without one. */
    public void resumeUpdates() {
    }

    /** Enters edit mode; nothing for pages without one. */
    public void saveSelection() {
    }

    @Override
    public void destroy() {
        if (environment.widgets.get(getType()) == this)
            environment.widgets.remove(getType());
    }

    @Override
    public final AppContext getSessionInfo() {
        return context;
    }

    @Override
    public final HomeNavigator getErrorInfo() {
        return host;
    }
}
