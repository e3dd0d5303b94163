/*
 * A Runnable that finishes a broadcast's pending result when run, so the system treats the
 * broadcast as handled. A null result makes it a no-op.
 */
package app.core;

final class PendingResultFinisher implements Runnable {
    private final android.content.BroadcastReceiver.PendingResult pendingResult;

    PendingResultFinisher(ReceiverHost host, android.content.BroadcastReceiver.PendingResult pendingResult) {
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        if (pendingResult != null) {
            pendingResult.finish();
        }
    }
}
