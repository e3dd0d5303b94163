package app.core;

/**
 * Calls onTrimMemory (the data changed) on each observer object it is handed.
 */
final class RefreshDispatch implements WeakList.RefConsumer {
    private RecordingSession owner;

    RefreshDispatch(RecordingSession recording) {
        this.owner = recording;
    }

    @Override // app.core.WeakList.RefConsumer
    public final void accept(Object item) {
        ((RecordingSession.Observer) item).onTrimMemory();
    }
}
