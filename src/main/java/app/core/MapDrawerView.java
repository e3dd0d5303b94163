/*
 * Displays a ViewLayer by passing size changes to it and its draw calls through a reused
 * CanvasDrawer. The view registers itself as the layer's listener through a WeakReference, so the
 * layer's onChanged calls invalidate it. onMeasure derives its preferred width and height from the
 * layer's getMinWidth ratio and isFixedSize flag, falling back to getMaxScale and
 * getPreferredScale when the ratio is -1.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
public class MapDrawerView extends View implements ViewLayer.Listener {
    public ViewLayer drawer;
    private CanvasDrawer canvasWrapper = new CanvasDrawer();

    public MapDrawerView(Context context) {
        super(context);
        // Clears the will-not-draw flag so the framework calls onDraw.
        setWillNotDraw(false);
    }

    public MapDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapDrawerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public void setDrawer(ViewLayer drawer) {
        // Setting the same layer again does nothing; a replaced layer gets an empty reference, so
        // it stops invalidating this view.
        if(this.drawer != drawer) {
            if(this.drawer != null) {
                this.drawer.listener = new WeakReference<ViewLayer.Listener>(null);
            }
            this.drawer = drawer;
            if(this.drawer != null) {
                this.drawer.listener = new WeakReference<ViewLayer.Listener>(this);
                // Before the first layout the current size is 0 by 0; onSizeChanged sends the real
                // size later.
                this.drawer.resize(getWidth(), getHeight());
                this.drawer.refresh();
            }
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(drawer != null)
            drawer.resize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(drawer != null) {
            // One wrapper is reused and only its canvas swapped, so no object is allocated per
            // frame.
            canvasWrapper.canvas = canvas;
            drawer.draw(canvasWrapper);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w, h;
        int mode2 = MeasureSpec.getMode(widthMeasureSpec);
        int sizeW = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (this.drawer != null) {
            // A ratio of -1 means the layer has none; width then comes from getMaxScale, and a
            // result of -1 falls back to the offered width.
            float ratio = drawer.getMinWidth();
            if(ratio != -1) {
                // Example, not fixed, ratio 2, offered 400 by 300: k = min(400, 400/2) = 200, so w
                // = 400 and h = 200; when fixed, k = min(400, 300*2) = 400, w = 400, h = 400/2 =
                // 200.
                float k = computeScaledWidth(sizeW, sizeW, height);
                if(drawer.isFixedSize()) {
                    w = Math.round(k);
                } else {
                    w = Math.round(k * ratio);
                }
            } else {
                w = Math.round(drawer.getMaxScale());
            }
            if (w == -1)
                w = sizeW;
            h = computeScaledHeight(sizeW, sizeW, height);
            if (h == -1)
                h = height;
        } else {
            w = 0;
            h = 0;
        }

        // EXACTLY keeps the offered size, AT_MOST caps the preferred size at it, and UNSPECIFIED
        // takes the preferred size; height follows the same rules below.
        if (mode2 != MeasureSpec.EXACTLY) {
            if (mode2 == MeasureSpec.AT_MOST) {
                sizeW = Math.min(w, sizeW);
            } else {
                sizeW = w;
            }
        }
        if (mode == MeasureSpec.AT_MOST) {
            height = Math.min(h, height);
        } else if (mode != MeasureSpec.EXACTLY) {
            height = h;
        }
        setMeasuredDimension(sizeW, height);
    }

    private float computeScaledWidth(int widthSpec, int width, int height) {
        // Fixed size caps the offered width at height times the ratio; otherwise the offered width
        // is divided by the ratio.
        return drawer.isFixedSize() ?
                Math.min(widthSpec, height * drawer.getMinWidth())
                        : Math.min(widthSpec, width / drawer.getMinWidth());
    }

    /**
     * Returns -1 only when the ratio is -1 and getPreferredScale rounds to -1, which onMeasure
     * treats as using the offered height.
     */
    public final int computeScaledHeight(int widthSpec, int width, int height) {
        float h = drawer.getMinWidth();
        if(h != -1) {
            float scaledWidth = computeScaledWidth(widthSpec, width, height);
            if(drawer.isFixedSize()) {
                h = Math.round(scaledWidth / h);
            } else {
                h = Math.round(scaledWidth);
            }
        } else {
            h = Math.round(drawer.getPreferredScale());
        }
        return (int) h;
    }

    @Override
    public final void onChanged() {
        // Called by the layer through the weak listener; it schedules a new onDraw.
        invalidate();
    }
}
