package app.core;

/**
 * Calls onStateChanged on each listener, and each one must be a WifiConnector.Listener.
 */
final class ListenerDispatch implements Broadcaster.Dispatch {
    private WifiConnector owner;

    ListenerDispatch(WifiConnector owner) {
        this.owner = owner;
    }

    @Override
    public final void notifyListener(Object listener) {
        ((WifiConnector.Listener)listener).onStateChanged();
    }
}
