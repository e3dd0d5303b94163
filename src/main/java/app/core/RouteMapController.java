/*
 * Drives a map pane that shows the active recording session's current route. It keeps a position
 * marker, a trap-line overlay and a trail of polylines up to date. The constructor links the
 * controller to the Position widget and sets up a SeriesData loader for channels 44 and 45, which
 * the code reads as latitude and longitude. A 200 ms RefreshTask, started and stopped by
 * PositionLayer, moves the marker and requests more trail data. onDataChanged turns each loaded
 * batch into polyline segments. setItems must supply the map view before start, refresh or any map
 * callback runs, because those paths all use it.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class RouteMapController extends TwoPaneController implements TrapLineSelector.TrapLineListener, SeriesData.SamplerListener {
    final AppContext appContext;
    final PaneListener listener;
    private ChartHost mapView;
    private LocationTracker positionMarker;
    private OverlayController locationOverlay;
    private ChartStyle settings;
    private List<LineElement> polylines;
    private LineElement currentPolyline;
    /**
     * The points of the newest segment. The list is shared with currentPolyline.points, so adding
     * a coordinate here extends the drawn line.
     */
    private List<ScaledCoordinate> currentPoints;
    private int polylineColor;
    /**
     * The last coordinate added; it seeds the next segment so that consecutive segments join
     * without a gap.
     */
    private ScaledCoordinate lastPoint;
    private RecordingSession mapState;
    TrackSession route;
    private SeriesData dataLoader;
    /**
     * The position from which the next batch is loaded. It starts as NaN and then advances to the
     * smaller of the two channels' loaded end times.
     */
    private double startValue;
    /**
     * Set while a load is pending and cleared in onDataChanged, so at most one request is in
     * flight.
     */
    private boolean updateScheduled;
    TaskExecutor handler;
    Runnable refreshTask;
    boolean refreshQueued;

    public RouteMapController(AppContext appContext, Environment2 environment, PaneListener listener) {
        this.appContext = appContext;
        this.listener = listener;
        settings = appContext.createSessionRecorder();
        handler = appContext.getFileHelper().createTask();
        refreshTask = new RefreshTask();
        WidgetBase position = environment.widgets.get(Environment2.WidgetType.Position);
        if (position != null) {
            ((PositionLayer) position).listener = this;
        }
        Number integer = settings.colors.get(603);
        // A missing color 603 leaves the polylines at color 0.
        polylineColor = integer == null ? 0 : integer.intValue();
        polylines = new ArrayList<LineElement>();
        mapState = appContext.getFileHelper().helper.activeSession;
        if (mapState != null) {
            route = mapState.current;
        }
        if (route != null) {
            // The loader exists only when a route was found, so the data paths check dataLoader
            // and route before use.
            dataLoader = new SeriesData(this, route.threshold, Integer.MAX_VALUE, false, true);
            dataLoader.configure(20, false);
            dataLoader.addChannel(44);
            dataLoader.addChannel(45);
            dataLoader.configure(20, 0.2, 2, 3.0);
        }
        startValue = Double.NaN;
    }

    @Override
    public final void setItems(ChartHost items) {
        // On a later view swap the old view is still needed, because clearPolylines removes series
        // from the current mapView. The overlay and marker are then rebuilt on the new view. On
        // the first call only the zoom is set and scrolling is turned off.
        if (mapView != null) {
            clearPolylines();
            mapView = items;
            reinitLayers();
        } else {
            mapView = items;
            mapView.getRenderer().setZoomLevel(17.0f);
            mapView.getRenderer().setScrollingEnabled(false);
        }
    }

    @Override
    public final boolean restoreState(KeyValueStore preferences, KeyValueStore changes) {
        reinitLayers();
        return true;
    }

    @Override
    public final Action2 getFirstPane() {
        return new Action2() {
            @Override
            public final boolean isVisible() {
                // The first pane is always hidden, and its action does nothing.
                return false;
            }

            @Override
            public final void execute(Object data) {
            }
        };
    }

    @Override
    public final Action2 getSecondPane() {
        return new Action2() {
            @Override
            public final void execute(Object data) {
                Number num = (Integer) appContext.settings.values.get("generalMapType");
                int mapType;
                // cycles 0 -> 1 -> 2 -> 0
                switch (num == null ? 0 : num.intValue()) {
                    case 0:
                        mapType = 1;
                        break;
                    case 1:
                        mapType = 2;
                        break;
                    default:
                        // Any stored value other than 0 or 1, such as 5, resets the map type to 0.
                        mapType = 0;
                        break;
                }
                appContext.settings.setInt("generalMapType", mapType);
                // Closes the pane after the setting changes, presumably so it reopens with the new
                // map type.
                listener.onPaneClose();
            }
        };
    }

    @Override
    public final void start() {
        if (mapState != null) {
            centerOnLocation(mapState.selector.trapLine);
            mapState.selector.listeners.add(this);
        }
    }

    @Override
    public final void stop() {
        // Stopping removes the trail and cancels the refresh loop, and it clears refreshQueued so
        // PositionLayer can queue the loop again later.
        clearPolylines();
        refreshQueued = false;
        handler.removeCallbacks(refreshTask);
        if (mapState != null) {
            mapState.selector.listeners.remove(this);
        }
    }

    @Override
    public final void destroy() {
        if (dataLoader != null) {
            // Marks the loader closed and detaches this listener before releasing it, so a late
            // callback cannot reach the controller.
            dataLoader.closed = true;
            dataLoader.channels.clear();
            dataLoader.listener = null;
            dataLoader.release();
            dataLoader = null;
        }
    }

    @Override
    public final KeyValueStore saveState() {
        return appContext.createEmptyBundleHolder();
    }

    private void reinitLayers() {
        // New overlay and marker objects are created for the current mapView; the old ones are not
        // reused after a view swap.
        locationOverlay = new OverlayController(mapView, settings, 1.0f, Float.MAX_VALUE, false, true);
        if (mapState != null) {
            locationOverlay.filter = mapState.selector.trapLine;
            locationOverlay.setCurrentNode(null);
        }
        positionMarker = new LocationTracker(mapView, 3.0f, 255);
        // Places the marker and asks for route data straight away instead of waiting for the first
        // refresh tick.
        updateMarker();
        requestRouteData();
    }

    @Override
    public final void onTrapLineError(TrapLine trap, Throwable error) {
        // On a trap-line error the map still recentres on that line.
        centerOnLocation(trap);
    }

    @Override
    public final void onTrapSelected(Trap node) {
        double d = Double.NaN;
        if (locationOverlay != null) {
            locationOverlay.setCurrentNode(null);
        }
        if (node != null) {
            // Without a route or a sample, latitude and longitude stay NaN and are passed to
            // setCenter as they are.
            ValueCache item = route != null ? route.sampleTable.getBucket(route.threshold) : null;
            double dLatitude = item != null ? item.getDouble(44) : Double.NaN;
            double dLongitude = item != null ? item.getDouble(45) : Double.NaN;
            // The margin comes from 150 through the same fixed scaling that centerOnLocation
            // applies to 100, so a selected trap gets a wider border than a whole line.
            double d2 = 150.0d / 6.371E6d;
            double d5 = !Double.isNaN(d2) ? 3.437746770785E08 * d2 : d;
            // The box spans both corners of the node, is grown by the margin, and is then centred
            // on the latest sampled position.
            BoundingBox bounds = new BoundingBox(node.boundsX2, node.boundsY2);
            bounds.include(node.boundsX1, node.boundsY1);
            bounds.inflate(d5);
            bounds.setCenter(dLatitude, dLongitude);
            mapView.getRenderer().setBounds(bounds, 10.0f);
        }
    }

    /**
     * Refocuses the overlay on the given line and fits the map to the line's bounds plus a margin,
     * centred on the latest position. Nothing happens before the overlay exists or when the line
     * is null.
     */
    private void centerOnLocation(TrapLine trapLine) {
        double d = Double.NaN;
        if (locationOverlay != null) {
            locationOverlay.filter = trapLine;
            locationOverlay.setCurrentNode(null);
            if (trapLine != null) {
                ValueCache item = route != null ? route.sampleTable.getBucket(route.threshold) : null;
                double dLatitude = item != null ? item.getDouble(44) : Double.NaN;
                double dLongitude = item != null ? item.getDouble(45) : Double.NaN;
                double d2 = 100.0d / 6.371E6d;
                if (!Double.isNaN(d2)) {
                    d = 3.437746770785E08 * d2;
                }
                // getBounds may return null, and in that case the map is left unchanged.
                BoundingBox bounds = trapLine.getBounds(d);
                if (bounds != null) {
                    bounds.setCenter(dLatitude, dLongitude);
                }
                if (bounds != null) {
                    mapView.getRenderer().setBounds(bounds, 10.0f);
                }
            }
        }
    }

    final void requestRouteData() {
        // updateScheduled blocks overlapping requests until onDataChanged clears it.
        if (route != null && dataLoader != null && !updateScheduled) {
            dataLoader.load(route, startValue, 500);
            updateScheduled = true;
        }
    }

    @Override
    public final void onDataChanged() {
        updateScheduled = false;
        DataSeries series44 = dataLoader.channels.get(44);
        DataSeries series45 = dataLoader.channels.get(45);
        if (series44 != null && series45 != null) {
            if (!Double.isNaN(series44.loadedEndTime) && !Double.isNaN(series45.loadedEndTime)) {
                // The next request resumes where the shorter of the two channels ends, so neither
                // channel is skipped ahead.
                startValue = Math.min(series44.loadedEndTime, series45.loadedEndTime);
            }
            // Only indices present in both series are paired into coordinates; an index outside a
            // series' length reads as NaN.
            int length = Math.min(series44.mLength, series45.mLength);
            for (int n = 0; n < length; ++n) {
                // Each coordinate goes onto the open segment first; on the last index of the batch
                // that segment's visibility is set to false through setSeriesVisible.
                double parts0 = series44.values != null && n >= 0 && n < series44.mLength ? series44.values[n] : Double.NaN;
                double parts2 = series45.values != null && n >= 0 && n < series45.mLength ? series45.values[n] : Double.NaN;
                boolean lastIndex = n == length - 1;
                ScaledCoordinate coord = new ScaledCoordinate(parts0, parts2);
                if (currentPolyline != null && currentPoints != null) {
                    currentPoints.add(coord);
                    if (lastIndex) {
                        mapView.setSeriesVisible(currentPolyline, false);
                    }
                }
                // start a new segment once the current one holds more than 50 points
                if (currentPolyline == null || currentPoints == null || currentPoints.size() > 50) {
                    if (!lastIndex && currentPolyline != null) {
                        mapView.setSeriesVisible(currentPolyline, false);
                    }
                    currentPoints = new ArrayList<ScaledCoordinate>();
                    if (lastPoint != null) {
                        currentPoints.add(lastPoint);
                    }
                    currentPoints.add(coord);
                    currentPolyline = new LineElement();
                    currentPolyline.color = polylineColor;
                    currentPolyline.width = 2.0f;
                    currentPolyline.points = currentPoints;
                    polylines.add(currentPolyline);
                    mapView.addSeries(currentPolyline);
                }
                // Keeps the number of stored segments below 20 by removing the oldest from both
                // the list and the map each time the 20th is added.
                if (polylines.size() >= 20) {
                    mapView.removeSeries(polylines.remove(0));
                }
                lastPoint = coord;
            }
        }
    }

    final void updateMarker() {
        if (route != null) {
            // Reads the sample at the route's threshold; channel 6 is used as the heading. The map
            // follows the marker only when ScaledCoordinate accepts the position as valid.
            ValueCache item = route.sampleTable.getBucket(route.threshold);
            if (item != null) {
                double dLatitude = item.getDouble(44);
                double dLongitude = item.getDouble(45);
                double dYaw = item.getDouble(6);
                positionMarker.latitude = dLatitude;
                positionMarker.longitude = dLongitude;
                positionMarker.heading = dYaw;
                positionMarker.updateMarker();
                if (ScaledCoordinate.isValid(dLatitude, dLongitude)) {
                    mapView.getRenderer().setCenter(dLatitude, dLongitude);
                }
            }
        }
    }

    private void clearPolylines() {
        for (LineElement polyline : polylines) {
            mapView.removeSeries(polyline);
        }
        polylines.clear();
        // Resetting these fields makes the next batch start a new segment with no joining point.
        currentPolyline = null;
        currentPoints = null;
        lastPoint = null;
    }

    @Override
    public final void onMapClicked() {
        locationOverlay.setCurrentNode(null);
        if (locationOverlay.listener != null) {
            locationOverlay.listener.onClear();
        }
    }

    @Override
    public final void onMarkerClicked(MarkerItem e) {
        locationOverlay.onItemClicked(e);
    }

    @Override
    public final void onMapChanged() {
        positionMarker.updateMarker();
        locationOverlay.updateMapPosition();
    }

    final class RefreshTask implements Runnable {
        @Override
        public final void run() {
            if (route != null) {
                updateMarker();
                requestRouteData();
            }
            // The task reposts itself every 200 ms whether or not a route exists; only
            // removeCallbacks in stop or in PositionLayer's timeout ends the loop.
            handler.postDelayed(refreshTask, 200);
        }
    }
}
