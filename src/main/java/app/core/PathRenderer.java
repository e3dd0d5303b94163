package app.core;

/**
 * Off-screen surface that a layer paints into once and then copies onto the real target on each
 * draw. The surface is made by the style's image factory, sized in pixels of scale per unit.
 */
public final class PathRenderer {
    private final ChartStyle style;
    public PixelBuffer surface;
    public DrawTarget drawTarget;
    public float scale;

    public PathRenderer(final ChartStyle style) {
        this.style = style;
        this.scale = 1.0f;
    }

    /**
     * Makes a new surface when the size changes. Returns true when a new surface was made, so the
     * caller redraws it. A size below one pixel drops the surface.
     */
    public final boolean setSize(final float width, final float height) {
        final int w = Math.round(width * scale);
        final int h = Math.round(height * scale);
        if (surface != null && Math.round(surface.getWidth()) == w && Math.round(surface.getHeight()) == h)
            return false;
        if (surface != null)
            surface.recycle();
        surface = null;
        drawTarget = null;
        if (w >= 1 && h >= 1) {
            surface = style.factory.createSized(w, h);
            if (surface != null) {
                drawTarget = style.factory.wrap(surface);
                drawTarget.scale(scale, scale);
            }
        }
        return true;
    }

    /** Copies the surface onto target with its top-left corner at (x, y). */
    public final void drawTo(final DrawTarget target, final float x, final float y) {
        if (surface != null) {
            target.save();
            target.translate(x, y);
            target.scale(1.0f / scale, 1.0f / scale);
            target.drawImage(surface, 0.0f, 0.0f, null);
            target.restore();
        }
    }
}
