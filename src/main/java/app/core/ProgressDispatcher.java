/*
 * Forwards a stored progress record's current and total values to the DriveProgressListener passed
 * to accept, casting the argument to that type.
 */
package app.core;

final class ProgressDispatcher implements ValueAcceptor {

    private final ProgressUpdate progress;

    ProgressDispatcher(ProgressUpdate object) {
        this.progress = object;
    }

    @Override
    public final void accept(Object object) {
        ProgressUpdate record = this.progress;
        ((DriveProgressListener) object).onProgress(record.current, record.total);
    };
}
