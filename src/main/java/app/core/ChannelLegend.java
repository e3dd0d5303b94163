/*
 * Builds and draws a row of text entries along the bottom-left of the chart's scroller area, each
 * with its current value. rebuild clears both collections, then adds one entry per visible session
 * layer (keyed by its feed label) and one per configured channel of the main and peer sessions
 * (keyed by channelKey), fills in their text, and sets their bounds. onRefresh only recomputes the
 * text, and tells the listener when the layout changed. draw lays the entries out left to right in
 * the order they were added. itemsByKey and items hold the same Metrics objects: the map finds an
 * entry by key, and the list gives the drawing order.
 */
package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

// Legend along the bottom of the chart: one entry per visible session and one per
// shown channel, each with its current value.
public final class ChannelLegend extends ViewLayer {
    private final GraphPresenter chart;
    /**
     * Maps a session feed label, or a channelKey string, to its entry, so updateValues can find an
     * entry without searching the list.
     */
    private final HashMap<Object, Metrics> itemsByKey;
    /**
     * Drawing order: session entries first, then channel entries, each in the order they were
     * added.
     */
    private final List<Metrics> items;
    private final Chart model;
    private final boolean isCumulative;
    /**
     * Reused for every series; it is cleared before each fill, so it only holds the values of the
     * series processed last.
     */
    private final ValueCache accumulator;

    public ChannelLegend(GraphPresenter chart, boolean cumulative) {
        super(chart.dataModel);
        this.chart = chart;
        this.model = chart.timeline;
        // Passed to ChannelVisibility.isCompatible in addItem to choose which channels get an
        // entry.
        this.isCumulative = cumulative;
        this.itemsByKey = new HashMap<Object, Metrics>();
        this.items = new ArrayList<Metrics>();
        this.accumulator = new ValueCache();
    }

    @Override
    public final void resize(float v, float v1) {
        // Any size change rebuilds every entry; the new width and height are not used.
        this.rebuild();
    }

    @Override
    public final void draw(DrawTarget target) {
        // save and restore keep the translations below from carrying over to whatever draws after
        // the legend.
        target.save();
        boolean first = true;
        for (Metrics m : this.items) {
            // Only the first entry places the row: the origin moves to the scroller's left edge
            // and one entry height above its bottom. With textSize 20, the margin is 10 and the
            // height 40, so the row's top sits 40 above the scroller bottom.
            if (first) {
                first = false;
                float h = m.textSize + m.margin * 2.0f;
                if (h != -1.0f) {
                    target.translate(this.chart.scroller.left, this.chart.scroller.bottom - h);
                }
            }
            // draw must run before the next line, because it is what sets contentWidth.
            m.draw(target);
            // contentWidth is textWidth + margin, so each step is textWidth + 2·margin, matching
            // the bounds width set in rebuild.
            float w = m.contentWidth + m.margin;
            if (w != -1.0f) {
                target.translate(w, 0.0f);
            }
        }
        target.restore();
    }

    @Override
    public final void onRefresh(boolean layoutChanged) {
        // Accumulate live values for all channels.
        this.updateValues();
        // The listener reference may be empty, so it is only called when present.
        if (layoutChanged) {
            ViewLayer.Listener l = this.listener.get();
            if (l != null) {
                l.onChanged();
            }
        }
    }

    public final void rebuild() {
        // Both collections are cleared first, so entries for sessions or channels that have gone
        // away are dropped.
        this.itemsByKey.clear();
        this.items.clear();
        this.createItems();
        this.addMarkerItems();
        // Text must be filled before bounds are set, because the bounds width depends on
        // textWidth.
        this.updateValues();
        for (Metrics m : this.items) {
            // Each entry's bounds start at 0,0, with width textWidth + 2·margin and height
            // textSize + 2·margin.
            m.bounds.left = 0.0f;
            m.bounds.top = 0.0f;
            m.bounds.right = m.textWidth + m.margin * 2.0f;
            m.bounds.bottom = m.textSize + m.margin * 2.0f;
        }
        ViewLayer.Listener l = this.listener.get();
        if (l != null) {
            l.onChanged();
        }
    }

    private void formatValue(Metrics metrics, ValueCache vc, int deviceKey, int channelId) {
        // Reads the cached value for this device key and channel, and shows it in the channel's
        // primary unit; NaN shows "- " followed by the unit name. A null string becomes empty, and
        // the width is measured again so the layout matches the new text.
        int unit = UnitTable.getPrimaryUnit(channelId);
        double v = vc.getDoubleForPair(deviceKey, channelId);
        if (Double.isNaN(v)) {
            String t = "- " + this.host.settings.getUnitName(unit);
            metrics.text = (t != null) ? t : "";
            metrics.textWidth = metrics.paint.measureText(metrics.text);
        } else {
            String t = this.host.settings.formatSignedValue(v, unit);
            metrics.text = (t != null) ? t : "";
            metrics.textWidth = metrics.paint.measureText(metrics.text);
        }
    }

    private void formatDelta(Metrics metrics, double refValue, double currentValue) {
        // Shows currentValue − refValue in the chart axis's unit; if either value is NaN, it shows
        // "- " followed by that unit's name. For example, a reference of 120.0 and a current value
        // of 135.5 format 15.5.
        if (Double.isNaN(currentValue) || Double.isNaN(refValue)) {
            String t = "- " + this.host.settings.getUnitNameFor(this.model.axis);
            metrics.text = (t != null) ? t : "";
            metrics.textWidth = metrics.paint.measureText(metrics.text);
        } else {
            String t = this.host.settings.formatValue(currentValue - refValue, this.model.axis, true);
            metrics.text = (t != null) ? t : "";
            metrics.textWidth = metrics.paint.measureText(metrics.text);
        }
    }

    private void updateValues() {
        // Hidden sessions are skipped entirely, so their session entry and channel entries keep
        // their old text.
        for (SessionState ss : this.model.layers) {
            if (!ss.visible) continue;
            // liveTs is the chart position adjusted for this session; it is both the moment at
            // which channel values are read and, for a primary session, the value compared against
            // the baseline.
            double liveTs = ss.adjustValue(this.model.position);
            Metrics m = this.itemsByKey.get(ss.feed.label);
            if (m != null) {
                if (ss.isSecondary) {
                    double peerVal = Double.NaN;
                    int ts = ss.feed.threshold;
                    // A secondary session reads its peer tile at the feed threshold. With no tile,
                    // peerVal stays NaN, so the entry shows a dash.
                    SeriesData peerSeries = ss.scaleLayer.getTile(ts, Integer.MAX_VALUE);
                    if (peerSeries != null) {
                        this.accumulator.clear();
                        if (peerSeries.timeSeries != null) {
                            this.accumulator.addValues(peerSeries.subDeviceId, peerSeries.channels.values(), peerSeries.timeSeries, liveTs, true);
                        }
                        peerVal = this.accumulator.getDouble(this.model.axis);
                    }
                    // The baseline is the session's own value on its chart axis; the entry shows
                    // how far the peer value or the position has moved from it.
                    double baseline = ss.valueFor(ss.chart.axis);
                    this.formatDelta(m, baseline, peerVal);
                } else {
                    double baseline = ss.valueFor(ss.chart.axis);
                    this.formatDelta(m, baseline, liveTs);
                }
            }
            // Update per-channel value cells.
            for (SeriesData sd : ss.scaleLayer.tiles.values()) {
                // The accumulator is refilled for each tile, so a channel's value comes only from
                // the tile that lists it.
                this.accumulator.clear();
                if (sd.timeSeries != null) {
                    this.accumulator.addValues(sd.subDeviceId, sd.channels.values(), sd.timeSeries, liveTs, true);
                }
                for (Integer ch : sd.channelIds) {
                    int cid = ch;
                    // The key uses the session's isSecondary flag, so primary and peer entries for
                    // the same channel stay distinct. Channel IDs without an entry are skipped.
                    String key = ChannelLegend.channelKey(sd.deviceId, sd.subDeviceId, cid, ss.isSecondary);
                    Metrics cm = this.itemsByKey.get(key);
                    if (cm != null) {
                        this.formatValue(cm, this.accumulator, sd.subDeviceId, cid);
                    }
                }
            }
        }
    }

    private void createItems() {
        for (SessionState ss : this.model.layers) {
            if (!ss.visible) continue;
            Metrics m = new Metrics(this.host);
            // Secondary sessions use the same base colour with alpha 0.66, so they read as the
            // fainter of the two.
            int color = ss.isSecondary ? ColorUtils.applyAlpha(-4473925, 0.66f) : -4473925;
            m.paint.setColor(color);
            this.items.add(m);
            // The feed label is the key updateValues uses to find this session's entry.
            this.itemsByKey.put(ss.feed.label, m);
        }
    }

    /**
     * Adds no item when there is no track session, the colour code is 0, the channel is hidden for
     * this window, or the reading has no matching entry.
     */
    private void addItem(ChannelConfig cfg, TrackSession trackSession, boolean isSecondary) {
        if (trackSession == null) return;
        boolean hasColor = cfg.colorAt(isSecondary) != 0;
        if (!hasColor) return;
        if (!ChannelVisibility.isCompatible(cfg.selector.channelId, this.isCumulative, isSecondary, this.model.hasSecondary())) return;
        // The device selector is resolved through the session summary before the reading is
        // searched.
        ChannelMap.ChannelEntry entry = trackSession.currentReading.find(trackSession.summary.resolveId(cfg.selector.deviceSelector), cfg.selector.subDeviceId, cfg.selector.channelId);
        if (entry == null) return;
        Metrics m = new Metrics(this.host);
        int colorCode = cfg.colorAt(isSecondary);
        int color = ChartStyle.colorForStyle(colorCode);
        m.paint.setColor(color);
        this.items.add(m);
        // The key is built from the found entry's IDs, not the config's, so it matches the keys
        // updateValues builds from tile IDs.
        String key = ChannelLegend.channelKey(entry.deviceId, entry.subDeviceId, entry.channelId, isSecondary);
        this.itemsByKey.put(key, m);
    }

    private void addMarkerItems() {
        TrackSession main = null;
        // A hidden or absent session leaves its side null, and addItem then returns at once, so it
        // adds no channel entries.
        if (this.model.sessionState != null && this.model.sessionState.visible) {
            main = this.model.sessionState.feed;
        }
        TrackSession peer = null;
        OverlayBase ol = this.model.activeOverlay;
        if (ol != null && ol.getSession() != null && ol.getSession().visible) {
            peer = ol.getSession().feed;
        }
        // Each config is tried twice, once for the main session and once for the peer, so one
        // channel can get two entries.
        for (ChannelConfig cfg : this.model.state.items) {
            this.addItem(cfg, main, false);
            this.addItem(cfg, peer, true);
        }
    }

    private static String channelKey(int deviceId, int subDevice, int channelId, boolean secondary) {
        // The sub-device is stored as 0 when it equals the channel ID or Integer.MAX_VALUE, so
        // both forms give the same key. For example, (3, 7, 7, false) gives "channel-3-0-7-false",
        // and (3, 5, 7, true) gives "channel-3-5-7-true". Locale.US keeps the digits ASCII
        // whatever the default locale is.
        int sub = (subDevice == channelId || subDevice == Integer.MAX_VALUE) ? 0 : subDevice;
        return String.format(Locale.US, "channel-%d-%d-%d-%b", deviceId, sub, channelId, secondary);
    }

    /**
     * One legend entry: its text in its colour, a margin round it.
     */
    final class Metrics {
        final CanvasPaint paint;
        final Bounds bounds = new Bounds();
        String text = "";
        float textWidth;
        final float textSize;
        /**
         * Half the text size, used on every side of the text.
         */
        final float margin;
        float contentWidth;

        Metrics(ChartStyle style) {
            this.paint = style.factory.createLoader();
            this.paint.setStyle(CanvasPaint.PaintStyle.FILL);
            // The text size is read once from the new paint; the height and margin are fixed from
            // then on.
            this.textSize = this.paint.getTextSize();
            this.margin = this.textSize / 2.0f;
        }

        final void draw(DrawTarget target) {
            // The text's baseline is drawn margin + textSize below the current origin, leaving one
            // margin above it.
            target.drawText(this.text, this.margin, this.margin + this.textSize, this.paint);
            this.contentWidth = this.textWidth + this.margin;
        }
    }
}
