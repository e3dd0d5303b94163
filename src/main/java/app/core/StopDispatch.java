/*
 * Calls onStop on each item a WeakList hands it, after casting the item to
 * RecordingSession.Observer.
 */
package app.core;

final class StopDispatch implements WeakList.RefConsumer {
    private RecordingSession owner;

    StopDispatch(RecordingSession recording) {
        this.owner = recording;
    }

    @Override // app.core.WeakList.RefConsumer
    public final void accept(Object item) {
        ((RecordingSession.Observer) item).onStop();
    }
}
