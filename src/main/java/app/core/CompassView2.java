/*
 * Draws a dial layer that shows one device channel value as an angle: a line through the centre of
 * an inset circle, plus a filled 180-degree arc starting at that angle. The constructor creates a
 * DataSource, registers it in the environment's trackers and gets onUpdated callbacks from it,
 * which invalidate the layer. isLayoutPending refreshes that source on each call. layout must run
 * before draw, since draw needs innerBounds and the paints that layout sets up. drawChildren adds
 * the resolved channel to the channel map.
 */
package app.core;

public final class CompassView2 extends BaseLayer implements DataSource.Listener {
    private final DataSource compassTracker;
    private Bounds innerBounds;
    private CanvasPaint fillPaint;
    private final ChartConfig2 parent2;
    private CanvasPaint strokePaint;

    public CompassView2(ChartConfig2 parent, DeviceChannel spec) {
        parent2 = parent;
        compassTracker = new DataSource(parent.environment, spec, false, true, this);
        fillPaint = parent.renderContext.config.createLoader();
        strokePaint = parent.renderContext.config.createLoader();
        parent2.environment.trackers.add(compassTracker);
    }

    @Override
    public final void layout(Bounds newBounds, float scale) {
        // The scale is stored in opacity, and that same value is later passed to every child.
        bounds.set(newBounds);
        opacity = scale;
        needsLayout = false;
        // Colour 11 is used for the fill and colour 9 for the stroke; a missing entry falls back
        // to colour value 0.
        Integer fillColor = (Integer) parent2.renderContext.colors.get(11);
        fillPaint.setColor(fillColor == null ? 0 : fillColor.intValue());
        fillPaint.setStyle(CanvasPaint.PaintStyle.FILL);
        fillPaint.reset();
        Integer strokeColor = (Integer) parent2.renderContext.colors.get(9);
        strokePaint.setColor(strokeColor == null ? 0 : strokeColor.intValue());
        strokePaint.setStyle(CanvasPaint.PaintStyle.STROKE);
        strokePaint.reset();
        // The stroke width grows with scale: 3.2 at scale 1.0 and 6.4 at scale 2.0.
        strokePaint.setStrokeWidth(3.2F * scale);
        float height = bounds.bottom - bounds.top;
        // size is the shorter side, rounded; for example, 200x150 bounds give 150.
        int size = Math.round(Math.min(height, bounds.right - bounds.left));
        Float ringSize = (Float) parent2.renderContext.sizes.get(1);
        // The inset is a quarter of size times sizes entry 1. With size 150 and entry 0.4, each
        // side moves in 15, so 200x150 bounds give a 170x120 innerBounds. A missing entry gives an
        // inset of 0, so innerBounds equals bounds.
        float inset = (ringSize == null ? 0.0F : ringSize.floatValue()) * size * 0.25F;
        innerBounds = new Bounds(bounds);
        innerBounds.inset(inset, inset);
        int index = 0;
        for (BaseLayer child : children) {
            Bounds childBounds;
            // The first child gets the central area, set in from the sides by 20% of size, from
            // the top by 28% and from the bottom by 32%. Every later child gets the same
            // full-width strip, running from 31% to 15% of size above the bottom.
            switch (index) {
                case 0:
                    childBounds = new Bounds(bounds.left + size * 0.2F, bounds.top + size * 0.28F,
                            bounds.right - size * 0.2F, bounds.bottom - size * 0.32F);
                    break;
                default:
                    childBounds = new Bounds(bounds.left, bounds.bottom - size * 0.31F, bounds.right,
                            bounds.bottom - size * 0.15F);
                    break;
            }
            child.layout(childBounds, opacity);
            index++;
        }
    }

    @Override
    public final void draw(DrawTarget target) {
        double lastValue = compassTracker.lastValue;
        // The dial is skipped until layout has run and whenever the value is NaN; children are
        // still drawn through super.draw either way.
        if (innerBounds != null && !Double.isNaN(lastValue)) {
            // The value is negated and then clamped to the range -180 to 180: 30 becomes -30, and
            // 270 becomes -180.
            double angle = Math.min(180.0D, Math.max(-180.0D, -lastValue));
            double radians = angle / 180.0D * 3.141592653589793D;
            // The radius is half the inner width. Start and end points lie at the angle and at the
            // angle plus pi, so the line is a diameter; at angle 0 it runs from the right edge to
            // the left edge through the centre.
            float radius = (innerBounds.right - innerBounds.left) / 2.0F;
            float startX = (innerBounds.right + innerBounds.left) * 0.5F + (float)Math.cos(radians) * radius;
            float startY = (innerBounds.bottom + innerBounds.top) * 0.5F + (float)Math.sin(radians) * radius;
            float endX = (innerBounds.right + innerBounds.left) * 0.5F + (float)Math.cos(radians + 3.141592653589793D) * radius;
            float endY = (innerBounds.bottom + innerBounds.top) * 0.5F + radius * (float)Math.sin(radians + 3.141592653589793D);
            target.drawLine(startX, startY, endX, endY, strokePaint);
            // The arc sweeps 180 degrees starting at the same clamped angle, using the fill paint.
            target.drawArc(innerBounds, (float)angle, 180.0F, fillPaint);
        }

        super.draw(target);
    }

    @Override
    public final boolean isLayoutPending() {
        // refresh is evaluated before the || so it runs on every call, even when the base class
        // already reports a pending layout.
        boolean refreshed = compassTracker.refresh();
        return super.isLayoutPending() || refreshed;
    }

    @Override
    public final void onUpdated() {
        invalidate();
    }

    @Override
    public final void drawChildren(ChannelMap channels, int index) {
        super.drawChildren(channels, index);
        // After the base class adds its own channels, this adds the device and the single channel
        // the dial reads, but only once the item has resolved to a real device id.
        DeviceChannel spec = compassTracker.resolvedItem;
        if (spec != null) {
            int deviceId = spec.deviceSelector.id;
            int subDeviceId = spec.subDeviceId;
            int channelId = spec.channelId;
            // Integer.MAX_VALUE stands for a device that is not resolved
            if (deviceId != Integer.MAX_VALUE) {
                channels.addDevice(deviceId, 0);
                channels.addChannel(deviceId, subDeviceId, channelId, -1, false, false, false);
            }
        }

    }
}
