/*
 * Adapts marker clicks into a boolean filter. Each delivered marker is wrapped in a map item, and
 * the filter's answer is returned as the result.
 */
package app.core;

public final class BooleanFilterAdapter extends OnMarkerClickListenerStub {
    private final MapWrapper.OnMarkerClickListener filter;

    public BooleanFilterAdapter(MapWrapper wrapper, MapWrapper.OnMarkerClickListener filter) {
        this.filter = filter;
    }

    @Override
    public final boolean deliver(MarkerBinder marker) {
        return this.filter.onMarkerClick(new MapItemWrapper(marker));
    }
}
