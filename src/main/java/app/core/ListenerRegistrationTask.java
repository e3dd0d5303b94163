/*
 * Task that, when started, enqueues its PacketAssembler on the owning RequestQueue and, when
 * stopped, removes that same object from the queue's pending collection.
 */
package app.core;

final class ListenerRegistrationTask extends AbstractTask<Boolean> {
    private final RequestQueue owner;
    private final PacketAssembler registration;

    ListenerRegistrationTask(RequestQueue owner,
                             PacketAssembler registration) {
        this.owner = owner;
        this.registration = registration;
    }

    @Override
    public final void startWorker() {
        owner.enqueue(registration);
    }

    @Override
    public final void stopWorker() {
        RequestQueue owner = this.owner;
        PacketAssembler registration = this.registration;
        owner.pending.remove(registration);
    }
}
