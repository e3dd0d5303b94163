package app.core;

/**
 * Listener notifier.
 */
public final class ListenerNotifier implements WeakList.RefConsumer {
    private GravityModel owner;

    /**
     * Listener notifier for gravity model {@code owner}.
     */
    public ListenerNotifier(GravityModel owner) {
        this.owner = owner;
    }

    /**
     * Every broadcast object must be a GravityModel.Listener. Anything else throws
     * ClassCastException.
     */
    @Override
    public final void accept(Object object) {
        ((GravityModel.Listener) object).onChanged();
    }
}
