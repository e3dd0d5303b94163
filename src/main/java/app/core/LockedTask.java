/*
 * Runnable that takes the dispatcher's shared lock, runs the subclass body unless the thread was
 * interrupted, hands any RuntimeException to the dispatcher's error callback, and always unlocks.
 */
package app.core;

abstract class LockedTask implements Runnable {
    private final TaskDispatcher owner;

    LockedTask(TaskDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.lock.lock();
        try {
            if (!Thread.interrupted()) {
                runLocked();
                return;
            }
        } catch (RuntimeException e) {
            this.owner.errorCallback.handleError(e);
        } finally {
            this.owner.lock.unlock();
        }
    }

    protected abstract void runLocked();
}
