/*
 * Groups the time-series sources for one track session: one TrackInterpolator per device and
 * sub-device pair, plus an optional lap-based RouteTimeline. Every source is in components, so
 * setStepSize and minimum cover all of them. Only the interpolators are in series and feed
 * populateChart.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class StatsSeriesGroup {
    private List<Series> components;
    public List<TrackInterpolator> series;
    RouteTimeline bounds;
    private UpdateMode mode;

    public enum UpdateMode {
        Disabled,
        BetweenDevices,
        SteadyUpdateRateWithLaps,
        SteadyUpdateRateWithoutLaps
    }

    public StatsSeriesGroup(TrackSession buffer, ChannelMap channelMap, UpdateMode mode, double startTime, List<Lap> laps) {
        this.mode = mode;
        this.components = new ArrayList();
        this.series = new ArrayList();
        // A RouteTimeline is added only when laps are given and the mode uses them; it sits in
        // components but not in series, so it never reaches the chart.
        if (laps != null && (mode == UpdateMode.BetweenDevices || mode == UpdateMode.SteadyUpdateRateWithLaps)) {
            this.bounds = new RouteTimeline(laps, 20);
            this.components.add(this.bounds);
        }
        for (int deviceId : channelMap.deviceIds) {
            for (int subDeviceId : (Collection<Integer>) channelMap.subDeviceIdsByDevice.get(deviceId)) {
                Map<Long, ChannelMap.ChannelEntry> entries = channelMap.entriesFor(deviceId, subDeviceId);
                // A pair with no entries still gets an interpolator, built with null channel
                // values.
                TrackInterpolator series = new TrackInterpolator(buffer, mode, deviceId, subDeviceId, entries == null ? null : entries.values(), 20, startTime);
                this.components.add(series);
                this.series.add(series);
            }
        }
    }

    public final double minimum() {
        double result = Double.NaN;
        for (Series series : this.components) {
            double next = series.getValue();
            // NaN values are skipped: result stays NaN until a number appears, and a NaN next
            // fails result > next, so the current result is kept. For values 5, NaN, 3 the result
            // goes 5, 5, 3; with no components it stays NaN.
            if (!Double.isNaN(result) && !(result > next)) {
                next = result;
            }
            result = next;
        }
        return result;
    }

    public final void setStepSize(double time) {
        for (Series series : this.components) {
            series.setTime(time);
        }
    }

    public final void populateChart(RecordStore target) {
        target.clear();
        for (TrackInterpolator series : this.series) {
            ValueCache port = target.getOrCreateBucket(series.cachedData.deviceId);
            if (port != null) {
                boolean connected = this.mode != UpdateMode.Disabled;
                SeriesData buffer = series.cachedData;
                double time = series.currentΔt;
                if (buffer.timeSeries != null) {
                    port.addValues(buffer.subDeviceId, buffer.channels.values(), buffer.timeSeries, time, connected);
                }
            }
        }
    }
}
