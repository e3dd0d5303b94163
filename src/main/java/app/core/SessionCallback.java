package app.core;

final class SessionCallback extends AbstractTask<Reply> {
    GattSession owner;

    SessionCallback(GattSession session) {
        owner = session;
    }

    @Override
    public final void onComplete() {
        GattSession session = owner;
        // If there is no transport, or it refuses to disconnect, the pending connect task is
        // cancelled and cleared instead.
        if (session.transport == null || !session.transport.tryDisconnect(session)) {
            if (session.connectTask != null) {
                session.connectTask.notifyCancelled();
                session.connectTask = null;
            }
        }
    }

    @Override
    public final void recycle() {
        if (owner != null) {
            owner.close();
            owner = null;
        }
    }

    /**
     * The owner is dropped either way, but the session is closed through recycle only when a
     * listener was waiting.
     */
    final void notifyCancelled() {
        EmptyImplementation error = new EmptyImplementation();
        if (resultListener != null) {
            resultListener.onResult(null, error);
            resultListener = null;
            recycle();
        }
        owner = null;
    }
}
