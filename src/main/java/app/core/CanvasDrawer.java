/*
 * Adapts the DrawTarget drawing interface onto an Android Canvas, forwarding each clip, draw and
 * transform call to the canvas held in the public canvas field. Abstract arguments are cast to
 * their Android-backed types (NativePaint, PathImpl, BitmapWrapper, StringText) to reach the
 * native objects, so callers must pass those types or the casts throw. The canvas is either
 * created over a wrapped bitmap by the one-argument constructor or assigned from outside before
 * drawing. Reusable Rect and RectF fields carry bounds into canvas calls without allocating a new
 * rectangle on each call.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public final class CanvasDrawer
        implements DrawTarget {
    /**
     * Scratch rectangle shared by drawArc and drawRect; it is overwritten on every such call, so
     * its contents are only meaningful inside one call.
     */
    private final RectF rectF = new RectF();
    private final Rect rect = new Rect();
    private final Path path = new Path();
    /**
     * Null after the no-argument constructor, so it must be assigned before any draw, clip or
     * transform method runs, or those calls throw NullPointerException.
     */
    public Canvas canvas;

    public CanvasDrawer() {
    }

    public CanvasDrawer(final BitmapWrapper bitmap) {
        this();
        // Drawing then writes straight into the wrapped bitmap's pixels.
        canvas = new Canvas(bitmap.bitmap);
    }

    @Override
    public void clipOval(final Bounds clipBounds) {
        // Reads the canvas's current clip rectangle into the reused Rect and copies its four edges
        // out into the caller's Bounds; the canvas clip itself is left unchanged.
        canvas.getClipBounds(rect);
        clipBounds.left = rect.left;
        clipBounds.top = rect.top;
        clipBounds.right = rect.right;
        clipBounds.bottom = rect.bottom;
    }

    @Override
    public void clipRect(final Bounds bounds) {
        canvas.clipRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void clipPath(final PathBuilder path) {
        canvas.clipPath(((PathImpl) path).nativePath);
    }

    @Override
    public void drawText(final String text, final float x, final float y, final CanvasPaint paint) {
        // A null string is skipped rather than passed to the canvas.
        if (text != null) {
            canvas.drawText(text, x, y, ((NativePaint) paint).paint);
        }
    }

    @Override
    public void drawIcon(final Sized text, final float x, final float y, final CanvasPaint paint) {
        if (text != null) {
            final CharSequence chars = ((StringText) text).text;
            // Draws the whole sequence, from index 0 up to its length.
            canvas.drawText(chars, 0, chars.length(), x, y, ((NativePaint) paint).paint);
        }
    }

    @Override
    public void fillRect(final Bounds bounds, final CanvasPaint paint) {
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, ((NativePaint) paint).paint);
    }

    @Override
    public void drawCircle(final float cx, final float cy, final float radius, final CanvasPaint paint) {
        canvas.drawCircle(cx, cy, radius, ((NativePaint) paint).paint);
    }

    @Override
    public void drawArc(final Bounds arcBounds, final float startAngle, final float sweepAngle, final CanvasPaint paint) {
        rectF.set(arcBounds.left, arcBounds.top, arcBounds.right, arcBounds.bottom);
        // With useCenter false, the arc is drawn without edges to the oval's centre.
        canvas.drawArc(rectF, startAngle, sweepAngle, false, ((NativePaint) paint).paint);
    }

    @Override
    public void drawLine(final float startX, final float startY, final float stopX, final float stopY, final CanvasPaint paint) {
        canvas.drawLine(startX, startY, stopX, stopY, ((NativePaint) paint).paint);
    }

    @Override
    public void drawImage(final PixelBuffer image, final float x, final float y, final CanvasPaint paint) {
        // Unlike the other draw methods, a null paint is accepted here and passed on as null.
        canvas.drawBitmap(((BitmapWrapper) image).bitmap, x, y, (paint != null) ? ((NativePaint) paint).paint : null);
    }

    @Override
    public void drawRect(final Bounds bounds, final CanvasPaint paint) {
        rectF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        // Draws the oval inscribed in the bounds; fillRect is the method that draws the rectangle
        // itself.
        canvas.drawOval(rectF, ((NativePaint) paint).paint);
    }

    @Override
    public void drawPath(final PathBuilder pathBuilder, final CanvasPaint paint) {
        canvas.drawPath(((PathImpl) pathBuilder).nativePath, ((NativePaint) paint).paint);
    }

    @Override
    public void save() {
        // Each save must be matched by a restore so that later clips and transforms do not leak
        // into unrelated drawing.
        canvas.save();
    }

    @Override
    public void restore() {
        canvas.restore();
    }

    @Override
    public void translate(final float x, final float y) {
        canvas.translate(x, y);
    }

    @Override
    public void rotate(final float degrees) {
        canvas.rotate(degrees);
    }

    @Override
    public void scale(final float sx, final float sy) {
        canvas.scale(sx, sy);
    }

    @Override
    public void drawColor(final int color) {
        canvas.drawColor(color);
    }
}
