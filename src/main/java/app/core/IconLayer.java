/*
 * Draws a horizontal strip of eight colored bars, one per value read from a device's channels,
 * over a background fill and clipped to an outline path. The constructor builds one fill paint per
 * bin of a ten-step temperature ramp and a masked channel key. isLayoutPending polls the device's
 * ValueCache and copies each bar's value. draw maps each stored value to its bin's paint, and
 * drawChildren registers the base channel and every bar channel with the ChannelMap. getDeviceId
 * resolves the device index again on each call, with Integer.MAX_VALUE meaning no device.
 */
package app.core;

import java.util.ArrayList;

/**
 * Draws a strip of colored bars, one per value, clipped to the layer's outline.
 * Bar colors come from a temperature color ramp.
 */
public final class IconLayer extends BaseLayer {

    private final DeviceChannel key;
    /**
     * startIndex 1 and barCount 8 give bar indices 1 through 8, which are stored at values[0]
     * through values[7].
     */
    private final int startIndex, barCount; // bar index(es) to retrieve
    /**
     * It has 62 slots, but only the first barCount are read or written.
     */
    private final double[] values;          // values to draw
    private final ColorRamp colorScale;
    private final ChartConfig2 config;
    private final PathBuilder linePath;
    private final ArrayList<CanvasPaint> colorPaints;
    private final CanvasPaint background;
    /**
     * A scratch rectangle that draw moves across the strip, one bar at a time.
     */
    private Bounds tempRect;
    private int deviceId;

    public IconLayer(ChartConfig2 config, DeviceChannel key) {
        super();
        this.config = config;
        // Integer.MAX_VALUE is the "no device" marker that the other methods test for.
        this.deviceId = Integer.MAX_VALUE;
        this.tempRect = new Bounds();
        this.linePath = config.style.factory.createPath();

        // Pre-calculate colors
        this.colorScale = new ColorRamp(10, ColorRamp.ColorScheme.Temperature);
        this.colorScale.build(30.0, 100.0, 0xFF);
        this.colorPaints = new ArrayList<CanvasPaint>();

        // draw looks paints up by a bin's index, so each bin's index must equal its position in
        // ranges.
        for (ColorRamp.ColorBin cr : this.colorScale.ranges) {
            final CanvasPaint paint = config.style.factory.createLoader();
            paint.setColor(cr.color);
            paint.setStyle(CanvasPaint.PaintStyle.FILL);
            this.colorPaints.add(paint);
        }
        this.background = config.style.factory.createLoader();
        final Number bc = this.config.style.colors.get(22);
        // If color slot 22 is absent, the background gets color 0.
        this.background.setColor(bc != null ? bc.intValue() : 0);
        this.background.setStyle(CanvasPaint.PaintStyle.FILL);

        // keep the low 15 bits and the 5-bit field above them;
        // the bar index is OR-ed into the channel id later
        int channelId = key.channelId;
        channelId &= (0x1f << 15);
        // The result keeps bits 0 to 19 and clears bit 20 and above, so the bar index OR-ed in
        // later cannot mix with stale bits. For example, channel id 0x12345678 becomes 0x45678.
        this.key = new DeviceChannel(key.deviceSelector, channelId | (key.channelId & 0x7FFF));
        this.startIndex = 1;
        this.barCount = 8; // number of bars in the strip

        // all slots start as NaN, i.e. no value
        values = new double[62];
        for (int i = 0; i < values.length; i++) values[i] = Float.NaN;
    }

    @Override
    public void layout(Bounds bounds, float opacity) {
        this.bounds.set(bounds);
        this.opacity = opacity;
        this.needsLayout = false;
        // The corner size is 5% of the shorter side after rounding. For example, bounds of 100 by
        // 40 give a side of 40 and a value of 2.0.
        final float sideLength = Math.round(Math.min(
                this.bounds.bottom - this.bounds.top,
                this.bounds.right - this.bounds.left));
        this.linePath.reset();
        this.linePath.addRect(bounds, sideLength * 0.05f);
    }

    @Override
    public void draw(DrawTarget target) {
        target.save();
        target.clipPath(this.linePath); // clip to the layer's outline
        target.fillRect(this.bounds, this.background);
        // Each bar gets an equal share of the width. For example, a width of 80 gives bars 10
        // wide.
        float width = (this.bounds.right - this.bounds.left) / barCount;
        tempRect.set(this.bounds);
        for (int i = startIndex; i <= barCount; i++) {
            ColorRamp.ColorBin r = this.colorScale.findRange(values[i - startIndex]);
            tempRect.right = tempRect.left + width;
            // When findRange returns null, the slot keeps the background color, but tempRect still
            // advances so the later bars stay in place.
            if (r != null) target.fillRect(this.tempRect, this.colorPaints.get(r.index));
            tempRect.left = tempRect.right;
        }
        // Restoring before super.draw means the base drawing is not limited by this layer's clip.
        target.restore();
        super.draw(target);
    }

    @Override
    public boolean isLayoutPending() {
        boolean changed = false;
        ValueCache vc = (getDeviceId() != Integer.MAX_VALUE
                ? this.config.processor.getAt(getDeviceId())
                : null);
        if (vc != null) {
            for (int i = startIndex; i <= barCount; i++) {
                // The bar index goes into bits 20 to 25. For example, a key of 0x45678 and i = 3
                // give channel 0x345678.
                int channelId = key.channelId | (i & 0x3f) << 20;
                double v = vc.getDouble(channelId);
                // NaN is handled on its own path because NaN != NaN would otherwise report a
                // change on every poll.
                if (!Double.isNaN(v)) {
                    if (values[i - startIndex] != v) {
                        values[i - startIndex] = v;
                        changed = true;
                    }
                } else if (!Double.isNaN(values[i - startIndex])) {
                    values[i - startIndex] = Double.NaN;
                    changed = true;
                }
            }
        }
        // Layout is pending if the base class says so or if any bar value was added, changed or
        // cleared.
        return super.isLayoutPending() || changed;
    }

    @Override
    public void drawChildren(ChannelMap channelMap, int inheritedMask) {
        super.drawChildren(channelMap, inheritedMask);
        // register the base channel and each bar's channel
        if (getDeviceId() != Integer.MAX_VALUE) {
            final int deviceId = getDeviceId();
            final int channelId = key.channelId;
            if (deviceId != Integer.MAX_VALUE) {
                // The base channel is registered first, then one channel per bar, each with the
                // same device index.
                channelMap.addDevice(deviceId, 0);
                channelMap.addChannel(deviceId, Integer.MAX_VALUE, channelId,
                        -1, false, false, false);
            }
            for (int i = startIndex; i <= barCount; i++) {
                final int did = getDeviceId();
                final int cid =  (i & 0x3f) << 20 | key.channelId;
                if (did != Integer.MAX_VALUE) {
                    channelMap.addDevice(did, 0);
                    channelMap.addChannel(did, Integer.MAX_VALUE, cid,
                            -1, false, false, false);
                }
            }
        }
    }

    /**
     * An untyped selector is resolved through the channel id; any other selector is resolved
     * through the processor. The result also overwrites the cached deviceId field.
     */
    private int getDeviceId() {
        this.deviceId = (key.deviceSelector.equals(DeviceInfo.UNTYPED)
                ? this.config.processor.lookupIndex(key.channelId) // untyped ref
                : this.config.processor.indexOf(key.deviceSelector));
        return this.deviceId;
    }
}
