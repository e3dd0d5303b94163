/*
 * Draws a line through paired points projected with a MercatorProjection, plus a filled marker at
 * the latest position read from a value cache. onSwapped delivers the two DataSeries, and layout
 * sets the paints and sizes the PathRenderer surface. rebuildPath then draws the outlined line
 * once into that surface, and draw copies it each frame and adds the marker. isLayoutPending polls
 * values 44 and 45 and asks for a new layout when they change. drawChildren registers channels 44,
 * 45 and 20 for the bound device.
 */
package app.core;

public final class PolylineOverlay extends ViewNode implements AbstractProcessor.Callback {

    /**
     * Null until rebuildPath succeeds, so draw shows neither line nor marker before the first
     * complete data and layout.
     */
    private MercatorProjection projector;

    private final PathRenderer canvasHelper;

    private final CanvasPaint strokePaint;
    private final CanvasPaint outlinePaint;
    private final CanvasPaint fillPaint;
    /**
     * Both radii are set in layout as 5 times the opacity argument; clipRadius is only passed to
     * fitToBounds.
     */
    private float markerRadius;
    private float clipRadius;

    private final AbstractProcessor scene;

    private DataSeries xData;
    private DataSeries yData;
    /**
     * False until the first position change, so setFlag gets true once and false on every later
     * change.
     */
    private boolean sourceRequested;

    /**
     * Start at 0.0, so a first reading of exactly 0 and 0 is not treated as a change; a NaN
     * reading compares unequal to itself and counts as a change on every poll.
     */
    private double lastLat;
    private double lastLng;

    private final ViewBinder layerBinding;
    private final ChartConfig2 host;

    public PolylineOverlay(ChartConfig2 host, DeviceInfo metrics) {
        this.host = host;
        layerBinding = new ViewBinder(host.processor, metrics);
        scene = host.processor;
        // Registers for onSwapped and onChanged calls from the shared processor.
        scene.listeners.add(this);

        strokePaint = host.renderContext.factory.createPaint();
        outlinePaint = host.renderContext.factory.createPaint();
        fillPaint = host.renderContext.factory.createPaint();
        canvasHelper = new PathRenderer(host.renderContext);
    }

    @Override
    public final void layout(Bounds bounds, float opacity) {
        this.bounds.set(bounds);
        this.opacity = opacity;
        needsLayout = false;

        markerRadius = 5f * opacity;
        clipRadius = 5f * opacity;

        strokePaint.setStrokeWidth(3f * opacity);
        strokePaint.setStyle(CanvasPaint.PaintStyle.STROKE);
        strokePaint.reset();
        // A missing palette entry gives color 0.
        Integer strokeColor = (Integer) host.renderContext.colors.get(14);
        strokePaint.setColor(strokeColor == null ? 0 : strokeColor.intValue());

        outlinePaint.setStrokeWidth(5f * opacity);
        outlinePaint.setStyle(CanvasPaint.PaintStyle.STROKE);
        outlinePaint.reset();
        Integer outlineColor = (Integer) host.renderContext.colors.get(15);
        outlinePaint.setColor(outlineColor == null ? 0 : outlineColor.intValue());

        fillPaint.setStyle(CanvasPaint.PaintStyle.FILL);
        fillPaint.reset();
        Integer fillColor = (Integer) host.renderContext.colors.get(16);
        fillPaint.setColor(fillColor != null ? fillColor.intValue() : 0);

        // The surface takes the bounds size truncated to whole pixels, and rebuildPath projects
        // into that size.
        canvasHelper.setSize((int) (bounds.right - bounds.left), (int) (bounds.bottom - bounds.top));

        // Rebuilt after resizing, because the line is drawn into the surface only in rebuildPath.
        rebuildPath();

        layoutChildren(bounds, opacity);
    }

    @Override
    public final void draw(DrawTarget target) {
        if (projector != null) {
            target.save();
            target.clipRect(bounds);

            // Copies the pre-drawn line instead of reprojecting every point on each frame.
            canvasHelper.drawTo(target, bounds.left, bounds.top);

            // stored coordinates are divided by 3.437746770785E8 to get radians
            MercatorProjection projector = this.projector;
            double lastLat = this.lastLat;
            float y = (float) (MercatorProjection.latitudeToY(
                    !Double.isNaN(lastLat) ? lastLat / 3.437746770785E8 : Double.NaN,
                    projector.pixelsPerRadian) - projector.offsetY);

            double lastLng = this.lastLng;
            // Uses the same formula as the path: radians plus pi, times pixelsPerRadian, minus
            // offsetX; NaN input gives a NaN position.
            float x = (float) (((!Double.isNaN(lastLng) ? lastLng / 3.437746770785E8 : Double.NaN)
                    + 3.141592653589793d) * projector.pixelsPerRadian - projector.offsetX);

            target.drawCircle(x, y, markerRadius, fillPaint);
            target.restore();
        }

        // Children are drawn after restore, so the clip does not apply to them.
        super.draw(target);
    }

    @Override
    public final boolean isLayoutPending() {
        boolean b = false;
        ValueCache provider = layerBinding.currentValues();
        if (provider != null) {
            double lat = provider.getDouble(44);
            double lng = provider.getDouble(45);

            if (lastLat != lat || lastLng != lng) {
                lastLat = lat;
                lastLng = lng;

                // The device id comes from the binding, and the flag argument is true only on the
                // first change.
                scene.setFlag(layerBinding.getDeviceId(), !sourceRequested);
                sourceRequested = true;

                b = true;
            }
        }
        // The parent's pending state is asked for on every poll, whether or not the position
        // changed.
        return super.isLayoutPending() || b;
    }

    private void rebuildPath() {
        DrawTarget target = canvasHelper.drawTarget;
        // Without a surface target (before layout) or both series, nothing is drawn, and each
        // series needs at least two values.
        if (target == null || xData == null || yData == null) {
            return;
        }

        final double[] xPoints = xData.values;
        final double[] yPoints = yData.values;

        if (xPoints == null || xPoints.length <= 1 || yPoints == null || yPoints.length <= 1) {
            return;
        }

        final BoundingBox bounds = BoundingBox.fromPoints(xPoints, yPoints);

        // The projection scale is the smaller surface side divided by the renderer's scale,
        // rounded; the projection is then fitted to the points' bounding box and this node's size.
        projector = new MercatorProjection(Math.round(Math.min(
                canvasHelper.surface.getHeight() / canvasHelper.scale,
                canvasHelper.surface.getWidth() / canvasHelper.scale)));
        projector.fitToBounds(bounds, clipRadius, this.bounds.right - this.bounds.left, this.bounds.bottom - this.bounds.top, 0, 0x40000);

        Path2 path = host.renderContext.factory.createPath();

        // stored coordinates are divided by 3.437746770785E8 to get radians
        double firstX = xPoints[0];
        double firstY = yPoints[0];
        float startY = (float) (MercatorProjection.latitudeToY(
                !Double.isNaN(firstX) ? firstX / 3.437746770785E8 : Double.NaN,
                projector.pixelsPerRadian) - projector.offsetY);
        path.moveTo((float) (((!Double.isNaN(firstY) ? firstY / 3.437746770785E8 : Double.NaN)
                + 3.141592653589793d) * projector.pixelsPerRadian - projector.offsetX), startY);

        // Points beyond the shorter series are ignored.
        final int N = Math.min(xPoints.length, yPoints.length);
        for (int n = 1; n < N; n++) {
            double pointX = xPoints[n];
            double pointY = yPoints[n];
            float lineY = (float) (MercatorProjection.latitudeToY(
                    !Double.isNaN(pointX) ? pointX / 3.437746770785E8 : Double.NaN,
                    projector.pixelsPerRadian) - projector.offsetY);
            path.lineTo((float) (((!Double.isNaN(pointY) ? pointY / 3.437746770785E8 : Double.NaN)
                    + 3.141592653589793d) * projector.pixelsPerRadian - projector.offsetX), lineY);
        }

        if (canvasHelper.surface != null) {
            // Clearing first removes the previous line before the new one is drawn.
            canvasHelper.surface.clear();
        }

        // The wider outline goes first, so the 3-unit stroke sits on top of the 5-unit outline.
        target.drawPath(path, outlinePaint);
        target.drawPath(path, strokePaint);

        invalidate();
    }

    @Override
    public final void drawChildren(ChannelMap channels, int mode) {
        super.drawChildren(channels, mode);
        // Integer.MAX_VALUE means no device is bound, and then no channels are requested.
        if (layerBinding.getDeviceId() != Integer.MAX_VALUE) {
            {
                final int HR = layerBinding.getDeviceId();
                if (HR != Integer.MAX_VALUE) {
                    channels.addDevice(HR, 0);
                    channels.addChannel(HR, Integer.MAX_VALUE, 44, -1, false, false, false);
                }
            }
            {
                final int HR = layerBinding.getDeviceId();
                if (HR != Integer.MAX_VALUE) {
                    channels.addDevice(HR, 0);
                    channels.addChannel(HR, Integer.MAX_VALUE, 45, -1, false, false, false);
                }
            }
            {
                final int HR = layerBinding.getDeviceId();
                if (HR != Integer.MAX_VALUE) {
                    channels.addDevice(HR, 0);
                    channels.addChannel(HR, Integer.MAX_VALUE, 20, -1, false, false, false);
                }
            }
        }
    }

    @Override
    public final void onSwapped(DataSeries xRange, DataSeries yRange) {
        this.xData = xRange;
        this.yData = yRange;
        // If layout has not run yet, the early return leaves the line until layout calls
        // rebuildPath.
        rebuildPath();
    }

    @Override
    public final void onChanged(String key, RecordBuffer record) {
        // no-op
    }
}
