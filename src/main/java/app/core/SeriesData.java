package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Samples of some channels of one device of a recorded session, read from the session's store
 * (CacheEntry) along one axis (level: 20 time, 2 distance, ...): the axis series itself
 * (timeSeries) and one series per channel (channels). A load asks the track session's store for
 * the range wanted and tells the listener when it is done; without a store (no session engine)
 * nothing is loaded and the series stay empty.
 */
public final class SeriesData {
    /** Told each time a load has finished. */
    public interface SamplerListener {
        void onDataChanged();
    }

    public SamplerListener listener;
    /** The device's index in the store (Integer.MAX_VALUE: none). */
    public final int deviceId;
    public final int subDeviceId;
    private final boolean fullValues;
    private final boolean live;
    /** The loaded series by channel id. */
    public final HashMap<Integer, DataSeries> channels = new HashMap<>();
    public final List<Integer> channelIds = new ArrayList<>();
    /** The loaded series of the axis itself. */
    public DataSeries timeSeries;
    public int level = Integer.MAX_VALUE;
    private boolean cached;
    private int filterChannel = Integer.MAX_VALUE;
    private double filterTolerance = Double.NaN;
    private int filterOrder;
    private double filterWindow = Double.NaN;
    public Signal signal;
    public boolean closed;
    /** True while a load runs. */
    public boolean loaded;
    /** True once a load has finished with the current configuration. */
    public boolean complete;
    public boolean attached;
    /** True when the configuration changed since the last load. */
    public boolean invalid = true;

    public SeriesData(SamplerListener listener, int deviceId, int subDeviceId, boolean fullValues, boolean live) {
        this.listener = listener;
        this.deviceId = deviceId;
        this.subDeviceId = subDeviceId;
        this.fullValues = fullValues;
        this.live = live;
    }

    /** Sets the axis the samples are read along; cached prefers the store's cached samples. */
    public final void configure(int axis, boolean cached) {
        this.level = axis;
        this.cached = cached;
        this.invalid = true;
        this.complete = false;
    }

    /** Sets the smoothing of the samples: channel, tolerance, order and window. */
    public final void configure(int channel, double tolerance, int order, double window) {
        this.filterChannel = channel;
        this.filterTolerance = tolerance;
        this.filterOrder = order;
        this.filterWindow = window;
        this.invalid = true;
    }

    public final void addChannel(int channelId) {
        if (!channelIds.contains(channelId)) {
            channelIds.add(channelId);
            invalid = true;
        }
    }

    /** Adds the channel that the flags name (with the sign bit: its difference to the compared lap). */
    public final void setFlags(int flags) {
        addChannel(flags);
    }

    /** Loads count samples from start on. */
    public final void load(TrackSession session, double start, int count) {
        fetch(session, start, Double.NaN, count);
    }

    /**
     * Loads the samples between from and to (within min and max) around begin, at most count, at
     * the given step.
     */
    public final void load(TrackSession session, double min, double max, double from, double begin, double to,
            double step, int count) {
        double start = Double.isNaN(from) ? min : Math.max(min, from);
        double end = Double.isNaN(to) ? max : Math.min(max, to);
        fetch(session, start, end, count);
    }

    /** Loads the view range of the current track of the session for the axis. */
    public final void updateRange(TrackSession feed, double xmin, double ymin, double xmax, double ymax,
            double sx, double sy, int count) {
        if (feed != null) {
            fetch(feed, xmin, ymin, count);
        }
    }

    /** Sets the smoothing (see configure). */
    public final void updateRange(int channel, double tolerance, int order, double window) {
        configure(channel, tolerance, order, window);
    }

    /**
     * The value on another axis at a value on this axis, interpolated between the loaded samples;
     * NaN when nothing is loaded for it.
     */
    public final double convertTo(int axis, double value) {
        DataSeries target = channels.get(axis);
        if (timeSeries == null || target == null || Double.isNaN(value)) {
            return Double.NaN;
        }
        int index = timeSeries.indexOf(true, value);
        if (index == Integer.MAX_VALUE || index < 0 || index >= target.mLength) {
            return Double.NaN;
        }
        if (index + 1 >= timeSeries.mLength || index + 1 >= target.mLength) {
            return target.values[index];
        }
        double x0 = timeSeries.values[index];
        double x1 = timeSeries.values[index + 1];
        double fraction = x1 != x0 ? (value - x0) / (x1 - x0) : 0.0;
        return target.interpolate(index, fraction);
    }

    /** Drops the loaded samples; the configuration stays. */
    public final void clear() {
        channels.clear();
        timeSeries = null;
        complete = false;
    }

    public final void release() {
        closed = true;
        listener = null;
        channels.clear();
        timeSeries = null;
    }

    private void fetch(TrackSession session, double start, double end, int count) {
        if (closed) {
            return;
        }
        loaded = true;
        CacheEntry store = session != null && deviceId != Integer.MAX_VALUE ? session.getStore() : null;
        if (store != null && level != Integer.MAX_VALUE) {
            String axisKey = store.describe(deviceId, subDeviceId, level);
            String filterKey = filterChannel != Integer.MAX_VALUE ? store.describe(deviceId, subDeviceId, filterChannel) : null;
            Device link = signal != null ? signal.build() : null;
            timeSeries = store.createSession(axisKey, axisKey, start, end, filterTolerance, filterKey, filterWindow,
                    null, Double.NaN, count, fullValues, link);
            for (int channelId : channelIds) {
                DataSeries series = store.createSession(axisKey, store.describe(deviceId, subDeviceId, channelId), start, end,
                        filterTolerance, filterKey, filterWindow, null, Double.NaN, count, fullValues, link);
                if (series != null) {
                    channels.put(channelId, series);
                }
            }
        }
        loaded = false;
        invalid = false;
        complete = true;
        if (listener != null) {
            listener.onDataChanged();
        }
    }
}
