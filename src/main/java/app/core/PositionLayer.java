/*
 * A position widget that controls when the linked RouteMapController runs its 200 ms refresh loop.
 * It shares that controller's refreshQueued flag and handler: starting the widget or showing it
 * schedules the loop once. Hiding it arms a 5-second timeout, and stopping the widget or letting
 * the timeout fire clears the flag and removes the pending refresh. The controller links itself
 * into the listener field when it is constructed.
 */
package app.core;

public final class PositionLayer extends WidgetBase {
    /**
     * Set by RouteMapController's constructor; it stays null if no controller has been created,
     * and every use checks for that.
     */
    RouteMapController listener;
    TaskExecutor handler;
    TimeoutTask timeoutTask;
    /**
     * True between start and stop; setVisible is ignored outside that window.
     */
    private boolean running;

    public PositionLayer(Environment2 environment, HomeNavigator hasPreferences) {
        super(environment, hasPreferences);
        this.handler = context.getFileHelper().createTask();
        this.timeoutTask = new TimeoutTask();
    }

    @Override
    public final Environment2.WidgetType getType() {
        return Environment2.WidgetType.Position;
    }

    @Override
    public final void start() {
        running = true;
        // The refresh is queued only when the current page shows this widget type, so starting a
        // widget that is not on screen costs nothing.
        if (environment.widgetTypes.get(environment.currentPage) == Environment2.WidgetType.Position) {
            handler.removeCallbacks(timeoutTask);
            // refreshQueued stops a second post of the same task, which would otherwise run two
            // refresh loops at once.
            if (listener != null && !listener.refreshQueued) {
                listener.refreshQueued = true;
                listener.handler.postDelayed(listener.refreshTask, 200);
            }
        }
    }

    @Override
    public final void setVisible(boolean active) {
        if (running) {
            if (active) {
                handler.removeCallbacks(timeoutTask);
                if (listener != null && !listener.refreshQueued) {
                    listener.refreshQueued = true;
                    listener.handler.postDelayed(listener.refreshTask, 200);
                }
            } else {
                // Hiding does not stop refreshing right away; if the widget is shown again within
                // 5000 ms, the timeout is removed before it fires.
                handler.postDelayed(timeoutTask, 5000);
            }
        }
    }

    @Override
    public final void stop() {
        running = false;
        handler.removeCallbacks(timeoutTask);
        if (listener != null) {
            listener.refreshQueued = false;
            listener.handler.removeCallbacks(listener.refreshTask);
        }
    }

    final class TimeoutTask implements Runnable {
        private PositionLayer owner;

        private TimeoutTask() {
            this.owner = PositionLayer.this;
        }

        @Override
        public final void run() {
            // Stops the controller's self-reposting refresh loop; removing its pending callback is
            // the only way to end that loop.
            owner.handler.removeCallbacks(owner.timeoutTask);
            if (owner.listener != null) {
                owner.listener.refreshQueued = false;
                owner.listener.handler.removeCallbacks(owner.listener.refreshTask);
            }
        }
    }
}
