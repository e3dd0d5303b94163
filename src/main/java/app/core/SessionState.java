/*
 * Holds one chart session's position state and its rendering layers, built on a TrackSession feed
 * and a Chart. The constructor creates a GraphRenderer layer and a TileManager layer, plus a
 * VideoTimelineController layer unless the session is secondary. It also registers the session as
 * an observer on the feed's state, and close undoes that and closes each layer. X and Y positions
 * come from the parent chain when synced, otherwise from fixed values or the feed's statistics. On
 * trim notifications it throttles tile invalidation and posts an axis event to the chart.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class SessionState implements RecordingSession.Observer {
    public final TrackSession feed;
    public final boolean isSecondary;
    public final Chart chart;
    final List<TileManager> layers;
    private long lastUpdateTime;
    double offsetX;
    public double baseX;
    double offsetY;
    public double baseY;
    double fixedX;
    double fixedY;
    private boolean synced;
    public boolean visible;
    boolean adjusted;
    public SessionState parent;
    public final GraphRenderer scaleLayer;
    public final TileManager plotLayer;
    public final VideoTimelineController tooltipLayer;

    public SessionState(Chart visualizer, TrackSession dataManager, boolean isSecondary) {
        this.chart = visualizer;
        this.feed = dataManager;
        this.isSecondary = isSecondary;
        this.visible = true;
        this.layers = new ArrayList<>();
        // Long.MAX_VALUE marks that no refresh has happened yet, so the first onTrimMemory call
        // always runs.
        this.lastUpdateTime = Long.MAX_VALUE;
        // NaN means unset; isUnset is true only while all four of these stay NaN.
        this.baseX = Double.NaN;
        this.fixedX = Double.NaN;
        this.baseY = Double.NaN;
        this.fixedY = Double.NaN;
        this.adjusted = false;
        this.synced = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.parent = null;

        // Layer Initialization
        this.scaleLayer = new GraphRenderer(this);
        this.layers.add(this.scaleLayer);

        this.plotLayer = new TileManager(this, Chart.SessionNotification.Map);
        this.layers.add(this.plotLayer);

        // Secondary sessions get no tooltip layer, so tooltipLayer is null for them.
        if (!isSecondary) {
            this.tooltipLayer = new VideoTimelineController(this);
            this.layers.add(this.tooltipLayer);
        } else {
            this.tooltipLayer = null;
        }

        // Registration here must be paired with close, which removes it.
        this.feed.state.observers.add(this);
    }

    public final void close() {
        this.feed.state.observers.remove(this);
        for (TileManager layer : this.layers) {
            layer.close();
        }
    }

    public final double adjustValue(double value) {
        if (adjusted && !Double.isNaN(value)) {
            // With chart.axis 20 the X pair is used. For example, value 15, offsetX 5 and baseX
            // 100 give 110.
            if (this.chart.axis == 20) {
                return value - offsetX + baseX;

            }
            if (this.chart.axis == 2) {
                return value - offsetY + baseY;

            }
        }
        return value;
    }

    public final void setSynced(Signal mode, boolean isSynced) {
        // The flag is stored even for layers that are skipped, because getX and getY read it.
        this.synced = isSynced;
        for (TileManager layer : this.layers) {
            if (layer.canRender()) {
                layer.setConfig(mode, isSynced);
            }
        }
    }

    public final double valueFor(int axis) {
        if (axis == 20) {
            return (!Double.isNaN(baseX)) ? baseX : 0.0;
        } else {
            return (!Double.isNaN(baseY)) ? baseY : 0.0;
        }
    }

    public final double getX() {
        // When synced, the result is the parent's position shifted by the gap between bases. For
        // example, baseX 3, parent getX 10 and parent baseX 4 give 9. Otherwise fixedX is used, or
        // else feed statistic 2, with NaN read as 0.
        return (synced && parent != null) ?
                ((Double.isNaN(baseX) ? 0.0 : baseX) + parent.getX() - (Double.isNaN(parent.baseX) ? 0.0 : parent.baseX)) :
                (Double.isNaN(fixedX) ? orZero(feed.stats.values.getDouble(2)) : fixedX);
    }

    public final double getY() {
        return (synced && parent != null) ?
                ((Double.isNaN(baseY) ? 0.0 : baseY) + parent.getY() - (Double.isNaN(parent.baseY) ? 0.0 : parent.baseY)) :
                (Double.isNaN(fixedY) ? orZero(feed.stats.values.getDouble(3)) : fixedY);
    }

    // Treats NaN as zero.
    private static double orZero(double value) {
        return Double.isNaN(value) ? 0.0 : value;
    }

    public final boolean isUnset() {
        return Double.isNaN(baseX) && Double.isNaN(this.fixedX) &&
                Double.isNaN(baseY) && Double.isNaN(this.fixedY);
    }

    @Override
    public final void onTrimMemory() {
        // The sentinel test comes first and short-circuits, so MAX_VALUE plus 10000 is never
        // computed. After that, a refresh only runs once the feed timestamp has moved at least
        // 10000 past the last one.
        if (this.lastUpdateTime == Long.MAX_VALUE || this.lastUpdateTime + 10000L <= this.feed.getLatestTimestamp()) {
            this.lastUpdateTime = this.feed.getLatestTimestamp();
            for (TileManager layer : this.layers) {
                layer.loader.isLoaded = false;
                for (SeriesData tile : layer.tiles.values()) {
                    tile.invalid = true;
                }
            }
            this.chart.post(Chart.SessionEvent.AxisX);
        }
    }

    @Override
    public final void onStop() {}
    @Override
    public final void onStart() {}
}
