/*
 * Error listener that ignores the throwable it receives and posts its stored task to the owner's
 * handler, so each reported failure schedules that task.
 */
package app.core;

final class HandlerErrorCallback implements ThrowableListener {
    private final HandlerHolder owner;
    private final Runnable task;

    HandlerErrorCallback(HandlerHolder owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void onError(Throwable throwable) {
        this.owner.handler.post(this.task);
    }
}
