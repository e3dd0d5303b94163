/*
 * Task that connects a GATT session through its transport; if there is no transport or connect
 * returns false, the session's pending connect task is cancelled and cleared. Stopping closes the
 * session once and drops it.
 */
package app.core;

final class SessionCallback extends AbstractTask<Reply> {
    GattSession owner;

    SessionCallback(GattSession session) {
        owner = session;
    }

    @Override
    public final void execute() {
        GattSession session = owner;
        if (session.transport == null || !session.transport.connect(session)) {
            if (session.connectTask != null) {
                session.connectTask.notifyCancelled();
                session.connectTask = null;
            }
        }
    }

    @Override
    public final void stopWorker() {
        if (owner != null) {
            owner.close();
            owner = null;
        }
    }

    final void notifyCancelled() {
        EmptyImplementation error = new EmptyImplementation();
        // Only a still-pending target is completed, with an error, followed by stopWorker; owner
        // is cleared either way.
        if (target != null) {
            target.complete(null, error);
            target = null;
            stopWorker();
        }
        owner = null;
    }
}
