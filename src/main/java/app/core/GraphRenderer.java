/*
 * Keeps the Graph session notification's tiles in step with the chart: applyAxisBounds adjusts raw
 * bounds through the context and passes them to applyToTiles and updateTiles, and refresh runs the
 * base refresh before refilling tiles from the feed's current reading. Axis 20 selects the X-side
 * values, any other axis the Y-side ones.
 */
package app.core;

import java.util.Iterator;

public final class GraphRenderer extends TileManager {
    public GraphRenderer(SessionState sessionState) {
        super(sessionState, Chart.SessionNotification.Graph);
    }

    @Override
    protected final boolean isSuspended() {
        return false;
    }

    public final void applyAxisBounds(double d, double d2, double d3, double d4) {
        double adjustValue = this.context.adjustValue(d);
        double adjustValue2 = this.context.adjustValue(d2);
        double adjustValue3 = this.context.adjustValue(this.context.chart.position);
        // A NaN lower bound falls back to baseX or baseY by axis, and to 0.0 when that base is
        // also NaN.
        if (Double.isNaN(adjustValue)) {
            adjustValue = this.context.chart.axis == 20 ? Double.isNaN(this.context.baseX) ? 0.0d : this.context.baseX : Double.isNaN(this.context.baseY) ? 0.0d : this.context.baseY;
        }
        if (Double.isNaN(adjustValue2)) {
            adjustValue2 = this.context.chart.axis == 20 ? this.context.getX() : this.context.getY();
        }
        // A position outside the range snaps to the lower bound, not the nearest one: lower 0,
        // upper 10, position 12 gives 0.
        if (adjustValue3 < adjustValue || adjustValue3 > adjustValue2) {
            adjustValue3 = adjustValue;
        }
        // With d3 of 6 and d4 of 3 this gives 4.0; a d4 of zero or less gives 0.0 instead of
        // dividing.
        applyToTiles(this.context.chart.axis, 0, d4 > 0.0d ? (d3 / d4) * 2.0d : 0.0d, 0, 0.0d);
        updateTiles(this.context.chart.axis, this.context.chart.axis == 20 ? Double.isNaN(this.context.baseX) ? 0.0d : this.context.baseX : Double.isNaN(this.context.baseY) ? 0.0d : this.context.baseY, this.context.chart.axis == 20 ? this.context.getX() : this.context.getY(), adjustValue, adjustValue3, adjustValue2, d3, 5000);
    }

    public final void rebuildSeries() {
        this.tiles.clear();
        this.loader.clear();
        // A secondary context adds a threshold tile flagged false, with Integer.MAX_VALUE in the
        // second slot.
        if (this.context.isSecondary) {
            setTileValue(this.context.feed.threshold, Integer.MAX_VALUE, this.context.chart.axis, false);
        }
        ChannelMap channelMap = this.context.feed.currentReading;
        Iterator<ChannelConfig> it = this.context.chart.state.items.iterator();
        while (it.hasNext()) {
            DeviceChannel deviceChannel = it.next().selector;
            ChannelMap.ChannelEntry find = channelMap.find(this.context.feed.summary.resolveId(deviceChannel.deviceSelector), deviceChannel.subDeviceId, deviceChannel.channelId);
            // Channels the reading cannot resolve are skipped.
            if (find != null) {
                setTileValue(find.deviceId, find.subDeviceId, find.channelId, true);
            }
        }
    }

    @Override
    public final void refresh() {
        super.refresh();
        rebuildSeries();
    }
}
