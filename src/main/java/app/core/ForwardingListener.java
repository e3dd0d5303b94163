/*
 * Holds the Listener2 given at construction as a ChartMarker.
 */
package app.core;

public final class ForwardingListener implements ChartMarker {
    private Listener2 delegate;

    public ForwardingListener(Listener2 listener) {
        this.delegate = listener;
    }
}
