/*
 * Wraps an action so that, when run, its name is first removed from the dispatcher's task queue
 * and then the action runs, if there is one.
 */
package app.core;

final class NamedRunnable implements Runnable {
    private final Dispatcher owner;
    private final String name;
    private final Runnable action;

    NamedRunnable(Dispatcher dispatcher, String name, Runnable action) {
        this.owner = dispatcher;
        this.name = name;
        this.action = action;
    }

    @Override
    public final void run() {
        this.owner.taskQueue.removeByName(this.name);
        if (this.action != null) {
            this.action.run();
        }
    }
}
