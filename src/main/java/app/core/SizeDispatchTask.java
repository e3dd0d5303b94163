/*
 * Runnable that pushes a stage and progress pair into a TaskThread and notifies its listener, and
 * does nothing once the thread is cancelled.
 */
package app.core;

final class SizeDispatchTask implements Runnable {
    private TaskThread target;
    private int width;
    private int height;

    SizeDispatchTask(TaskThread target, int width, int height) {
        this.target = target;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        TaskThread thread = target;
        int stage = width;
        int progress = height;
        if (!thread.cancelled) {
            thread.stage = stage;
            thread.progress = progress;
            // The listener is held weakly and may already be gone, in which case only the fields
            // are updated.
            TaskThread.TaskListener listener = thread.listenerRef.get();
            if (listener != null) {
                listener.onUpdate(thread.stage, thread.progress);
            }
        }
    }
}
