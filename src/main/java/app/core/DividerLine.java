/*
 * Chart layer that draws one vertical stroke through the horizontal middle of its bounds. resize
 * must run before draw, because resize creates the paint that draw uses.
 */
package app.core;

public final class DividerLine extends ViewLayer {

    private Bounds bounds;
    private CanvasPaint strokePaint;

    public DividerLine(final GraphPresenter host) {
        super(host.dataModel);
        this.bounds = new Bounds();
    }

    @Override
    public void resize(float width, float height) {
        this.bounds.left = 0;
        this.bounds.top = 0;
        this.bounds.right = width;
        this.bounds.bottom = height;
        // A fresh paint is made on every resize, with its width from dimension 601 and its color
        // from entry 401 of host colors; a missing color becomes 0.
        this.strokePaint = host.factory.createLoader();
        this.strokePaint.setStyle(CanvasPaint.PaintStyle.STROKE);
        this.strokePaint.setStrokeWidth(this.host.getScaledDimension(601));
        final Integer color = this.host.colors.get(401);
        this.strokePaint.setColor(color == null ? 0 : color);
        this.strokePaint.reset();
    }

    @Override
    public void draw(DrawTarget target) {
        // Left is always 0, so half the width is the centre: a width of 200 gives x = 100.
        final float x = (this.bounds.right - this.bounds.left) / 2f;
        target.drawLine(
                x, 0, x, this.bounds.bottom - this.bounds.top,
                this.strokePaint
        );
    }

    @Override
    public void onRefresh(boolean tick) {
        // Only tick refreshes notify the listener. The reference can yield null, so the null check
        // skips notification in that case.
        if (tick) {
            final Listener listener = this.listener.get();

            if (listener != null) {
                listener.onChanged();
            }
        }
    }

}
