/*
 * Keeps SeriesData tiles in a map keyed by their (x, y) pair packed into a long, creates tiles on
 * demand, and feeds view ranges and configuration to the tiles and to a MarkerLoader. The load and
 * data-change callbacks post a Chart.NotifyTask on the chart's scheduler only when isLoadComplete
 * returns false. setConfig and close both cancel the loader's pending work, and close also marks
 * every tile closed and releases it. Range updates reach only the tiles whose level equals the
 * given axis.
 */
package app.core;

import java.util.HashMap;

/**
 * Manages a set of tiles keyed by (x, y) coordinates.
 */
public class TileManager implements SeriesData.SamplerListener, MarkerLoader.LoadListener {

    /**
     * Each key holds y in the high 32 bits and x in the low 32 bits. For example, x = 3 and y = 2
     * give 0x0000000200000003.
     */
    public final HashMap<Long, SeriesData> tiles;
    private final Chart.SessionNotification listener;
    private Signal signal;
    public boolean preferCached;

    public final MarkerLoader loader;
    public final SessionState context;

    /**
     * Because this returns true, pushViewState takes its NaN branch unless a subclass overrides
     * it.
     */
    protected boolean isSuspended() { return true; }
    public boolean canRender() { return true; }

    public final void close() {
        for (SeriesData tile : tiles.values()) {
            tile.closed = true;
            tile.channels.clear();
            tile.listener = null;
            tile.release();
        }
        loader.isLoading = false;
        if (loader.pending != null) {
            loader.pending.cancel();
            loader.pending = null;
        }
    }

    /**
     * Returns true while the loader is loading or once any tile is loaded; only when neither holds
     * do the callbacks notify the listener.
     */
    private boolean isLoadComplete() {
        if (loader.isLoading) return true;
        for (SeriesData tile : tiles.values()) {
            if (tile.loaded) return true;
        }
        return false;
    }

    @Override
    public final void onLoaded() {
        if (!isLoadComplete()) {
            Chart chart = context.chart;
            Chart.SessionNotification l = this.listener;
            SessionState ctx = this.context;
            chart.scheduler.post(new Chart.NotifyTask(chart, l, ctx));
        }
    }

    @Override
    public final void onDataChanged() {
        if (!isLoadComplete()) {
            Chart chart = context.chart;
            Chart.SessionNotification l = this.listener;
            SessionState ctx = this.context;
            chart.scheduler.post(new Chart.NotifyTask(chart, l, ctx));
        }
    }

    /**
     * Returns the tile at (x, y), or null if it doesn't exist yet.
     */
    public final SeriesData getTile(int x, int y) {
        // y in the high 32 bits, x in the low 32 bits
        long key = ((y == Integer.MAX_VALUE ? 0 : y) & 0xffffffffL) << 32 | x & 0xffffffffL;
        return tiles.get(key);
    }

    public TileManager(SessionState context, Chart.SessionNotification l) {
        this.context = context;
        this.listener = l;
        this.tiles = new HashMap<Long, SeriesData>();
        this.loader = new MarkerLoader(context.feed, this);
    }

    public final double getMinValue(int tilerId, int level, int channelId) {
        final RecordBuffer record = loader.loadedTiles.get(
                MarkerLoader.TileKey.formatKey(tilerId, level, channelId));
        // When no record is loaded for the formatted key, the result is NaN rather than a field
        // read.
        if (record != null) return record.findDouble(200);
        return Double.NaN;
    }

    public final double getMaxValue(int tilerId, int level, int channelId) {
        final RecordBuffer record = loader.loadedTiles.get(
                MarkerLoader.TileKey.formatKey(tilerId, level, channelId));
        if (record != null) return record.findDouble(201);
        return Double.NaN;
    }

    public final void setTileValue(int x, int y,  int flags, boolean rangeOnly) {
        // On a secondary context, flags with the top bit set, which are negative ints, are
        // ignored.
        if (context.isSecondary && (flags & 0x80000000) != 0) return;
        SeriesData data = this.getOrCreateTile(x, y, context.chart.axis, false);
        if (data != null) data.setFlags(flags);
        // With rangeOnly, a TileKey is also queued on the loader's pendingKeys.
        if (rangeOnly) loader.pendingKeys.add(new MarkerLoader.TileKey(x, y, flags));
    }

    public final void setTileValueAt(int x, int y, int flags, int atAxis) {
        if (context.isSecondary && (flags & 0x80000000) != 0) return;
        SeriesData data = this.getOrCreateTile(x, y, atAxis, true);
        if (data != null) data.setFlags(flags);
    }

    private SeriesData getOrCreateTile(int x, int y, int axis, boolean fullValues) {
        SeriesData tile = getTile(x, y);
        if (tile == null) {
            // A new tile takes the current signal and preferCached. fullValues is true only when
            // the tile is created through setTileValueAt.
            tile = new SeriesData(this, x, y, fullValues, true);
            tile.configure(axis, this.preferCached);
            tile.attached = true;
            tile.signal = this.signal;
            // This packing must match getTile exactly, or later lookups will miss the tile.
            long key = ((y == Integer.MAX_VALUE ? 0 : y) & 0xffffffffL) << 32 | x & 0xffffffffL;
            tiles.put(key, tile);
        }
        return tile;
    }

    public void refresh() {
        for (SeriesData tile : tiles.values()) {
            // Complete tiles are left as they are.
            if (!tile.complete) {
                tile.configure(context.chart.axis, this.preferCached);
            }
        }
    }

    public final void setBounds(double x1, double x2) {
        loader.update(context.chart.axis, context.adjustValue(x1), context.adjustValue(x2));
    }

    /**
     * Pushes the view state to the loader, then updates every tile on the given axis.
     * Does nothing while the context is not visible.
     */
    protected final void updateTiles(int axis, double xmin, double ymin, double xmax, double ymax,
                               double sx, double sy, int p) {
        if (!context.visible) return;
        // The loader receives the view state before any tile is updated.
        pushViewState();
        for (SeriesData tile : tiles.values()) {
            if (axis == tile.level) {
                tile.updateRange(context.feed, xmin, ymin, xmax, ymax, sx, sy, p);
            }
        }
    }

    protected final void applyToTiles(int axis, int mask, double xmin, int xmax, double xscale) {
        for (SeriesData tile : tiles.values()) {
            if (axis == tile.level) tile.updateRange(mask, xmin, xmax, xscale);
        }
    }

    public final void loadCurrentLevel() {
        double h = context.adjustValue(context.chart.position);
        int axis = context.chart.axis;
        applyToTiles(axis, 0x14, 0.05, 2, 1.0);
        // Axis 20 reads baseX and getX, and any other axis reads baseY and getY; a NaN base counts
        // as 0.
        double rangeY = axis == 20
                ? (Double.isNaN(context.baseX) ? 0 : context.baseX)
                : (Double.isNaN(context.baseY) ? 0 : context.baseY);
        double sx = (axis == 20 ? context.getX() : context.getY());
        double sy = axis == 20
                ? (Double.isNaN(context.baseX) ? 0 : context.baseX)
                : (Double.isNaN(context.baseY) ? 0 : context.baseY);
        double ymax = (axis == 20 ? context.getX() : context.getY());
        double xscale = axis == 20 ? 60.0 : 1000.0;
        // The arguments bind by position: rangeY becomes xmin, sx becomes ymin, sy becomes xmax, h
        // becomes ymax, ymax becomes sx, xscale becomes sy, and 10240 becomes p.
        updateTiles(axis, rangeY, sx, sy, h, ymax, xscale, 10240);
    }

    public final void setConfig(Signal signal, boolean flag) {
        this.signal = signal;
        this.preferCached = flag;
        loader.options = signal;
        // Pending loader work is cancelled and both flags are reset before the tiles are
        // reconfigured.
        if (loader.pending != null) {
            loader.pending.cancel();
            loader.pending = null;
        }
        loader.isLoaded = false;
        loader.isLoading = false;
        for (SeriesData tile : tiles.values()) {
            if (!tile.complete) {
                tile.configure(context.chart.axis, flag);
            }
            // Every tile, complete or not, is attached again and given the new signal.
            tile.attached = true;
            tile.signal = signal;
        }
    }

    private void pushViewState() {
        final double xMax, yMin;
        final int axis;
        // A suspended or unset context sends NaN for both values; otherwise it sends the
        // axis-chosen base (NaN counts as 0) and coordinate.
        if (this.isSuspended()|| this.context.isUnset()) {
            xMax = Double.NaN;
            yMin = Double.NaN;
            axis = this.context.chart.axis;
        } else {
            xMax = this.context.chart.axis == 20
                    ? (Double.isNaN(this.context.baseX) ? 0 : this.context.baseX)
                    : (Double.isNaN(this.context.baseY) ? 0 : this.context.baseY);
            yMin = (this.context.chart.axis == 20 ? this.context.getX() : this.context.getY());
            axis = this.context.chart.axis;
        }
        loader.update(axis, xMax, yMin);
    }
}
