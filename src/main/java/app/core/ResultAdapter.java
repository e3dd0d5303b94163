/*
 * Wraps each MapDelegate3 result in a MapWrapper and passes it to the listener given at
 * construction.
 */
package app.core;

public final class ResultAdapter extends ResultCallback7 {
    private final Callback3 listener;

    public ResultAdapter(MapView2.MapViewLifecycle parent, Callback3 listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void onResult(MapDelegate3 mapDelegate) {
        listener.onResult(new MapWrapper(mapDelegate));
    }
}
