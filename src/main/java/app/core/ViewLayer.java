/*
 * Base for a drawable layer tied to a ChartStyle. Both refresh entry points route through
 * onRefresh, and the size hints can be overridden by subclasses.
 */
package app.core;

import java.lang.ref.WeakReference;

public abstract class ViewLayer {
    public final ChartStyle host;
    public WeakReference<Listener> listener;

    public ViewLayer(ChartStyle style) {
        host = style;
        // Starts as an empty weak reference rather than null, so callers can call get without a
        // null check.
        listener = new WeakReference<>(null);
    }

    public final void invalidate2() {
        onRefresh(true);
    }

    public final void refresh() {
        onRefresh(false);
    }

    public float getMinWidth() {
        return -1.0F;
    }

    public boolean isFixedSize() {
        return false;
    }

    public float getMaxScale() {
        return -1.0F;
    }

    public float getPreferredScale() {
        return -1.0F;
    }

    public abstract void resize(float width, float height);

    public abstract void draw(DrawTarget target);

    protected abstract void onRefresh(boolean force);

    public interface Listener {
        void onChanged();
    }
}
