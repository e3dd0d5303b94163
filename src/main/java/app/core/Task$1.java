package app.core;

/**
 * Captures a callback with its result or error so notifyResult can run later, wherever this
 * Runnable is executed.
 */
final class Task$1 implements Runnable {
    private Task task;
    private Task.ResultCallback callback;
    private Object result;
    private Exception error;

    Task$1(Task task, Task.ResultCallback callback, Object result, Exception error) {
        this.task = task;
        this.callback = callback;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        this.task.notifyResult(this.callback, this.result, this.error);
    }
}
