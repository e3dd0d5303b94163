/*
 * Abstract base for trackers that hold a listener for subclasses to notify and keep a class-wide
 * count of instances.
 */
package app.core;

public abstract class CountedTracker {
    // Number of instances created and not yet finalized
    private static int instanceCount = 0;
    protected Listener listener;

    public interface Listener {
        void onChanged(Signal signal);
    }

    public abstract ValueCache getSnapshot();

    public abstract boolean isEmpty();

    public abstract boolean isReady();

    public abstract void setValue(int i, ValueCache buffer);

    public CountedTracker(Listener listener) {
        instanceCount++;
        this.listener = listener;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The decrement runs only when the garbage collector finalizes the object, so the count
        // can lag behind unreachable instances.
        instanceCount--;
    }
}
