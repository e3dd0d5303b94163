package app.core;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * PathBuilder over an Android Path.
 */
public final class PathImpl implements PathBuilder {
    public final Path nativePath = new Path();
    private final RectF rect = new RectF();

    @Override
    public final void moveTo(float x, float y) {
        this.nativePath.moveTo(x, y);
    }

    @Override
    public final void lineTo(float x, float y) {
        this.nativePath.lineTo(x, y);
    }

    @Override
    public final void reset() {
        this.nativePath.reset();
    }

    @Override
    public final void addRect(Bounds bounds, float cornerRadius) {
        this.rect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        this.nativePath.addRoundRect(this.rect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    public final void close() {
        this.nativePath.close();
    }
}
