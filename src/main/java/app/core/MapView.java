/*
 * Renders a pannable, zoomable map as an Android View, keeping the visible position in a shared
 * MercatorProjection (pixel offsets plus pixels per radian) and the zoom in scale, whose base-2
 * logarithm is the zoom level. Touch input reaches inner listeners through a ScaleGestureDetector
 * and a GestureDetector; flings run through the Scroller that computeScroll polls each frame,
 * while programmatic moves run as ZoomAnimation and PanAnimation instances that rewrite the
 * projection on every frame. Each change notifies callbacks.listener when one is set and posts a
 * redraw. onDraw then splits scale into an integer zoom level and a residual tile scale for the
 * layers object, which paints through a reused CanvasDrawer.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Scroller;

@SuppressLint("ViewConstructor")
public final class MapView
        extends View
        implements MapDelegate, MapApi {
    /**
     * Pixel padding stored alongside pendingBounds; it is read only while pendingBounds is
     * non-null.
     */
    private float pendingPadding;
    /* package */ Scroller                 scroller;
    /* package */ double                   scale;
    /* package */ MercatorProjection       projection;
    /* package */ ProjectionConverter      layers;
    /* package */ MapFragment2             callbacks;
    private ScaleGestureDetector    scaleDetector;
    private GestureDetector         gestureDetector;
    /**
     * Built without a canvas; onDraw points it at the frame's canvas before each layers.draw call.
     */
    private final CanvasDrawer      canvasDrawer;
    private int                     backgroundColor;
    /**
     * Gates only the one-finger gesture detector; pinch zoom keeps working while this is false.
     */
    private boolean                 scrollingEnabled;
    /**
     * Bounds requested by setBounds before the view had a size; onSizeChanged fits to them once,
     * then clears this field.
     */
    private BoundingBox             pendingBounds;

    public MapView(final Context context,
                   final MapFragment2 callbacks,
                   final ProjectionConverter layers,
                   final int tileSize) {
        super(context);
        this.callbacks = callbacks;
        this.layers = layers;
        scrollingEnabled = true;
        canvasDrawer = new CanvasDrawer();
        backgroundColor = context.getResources().getColor(com.valrinia.pro.R.color.map_simple_background);
        projection = new MercatorProjection(tileSize);
        if (this.layers != null) {
            // The projection object is shared, so offsets and scale changed here are what the
            // layers read while drawing.
            this.layers.projection = projection;
        }

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new TouchGestureListener());
        scroller = new Scroller(getContext(), new LinearInterpolator());

        pendingBounds = null;

        // Starts at 2^16, zoom level 16, applied with focus point (0, 0) because the view has no
        // size yet.
        scale = 65536d;
        projection.setCenter(scale, 0, 0);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawColor(backgroundColor);

        // Rounds log2(scale) to the nearest integer; for example scale 100000 gives log2 ≈ 16.61,
        // zoom level 17, and tileScale = 100000 / 131072 ≈ 0.763.
        final int zoomLevel = Math.round((float) (Math.log(scale) / Math.log(2)));
        final float tileScale = (float) scale / (1 << zoomLevel);
        if (layers != null) {
            // Within 0.2% of an exact power of two, tileScale is passed as null; scale 65600 gives
            // 65600 / 65536 ≈ 1.001, so that case is treated as unscaled.
            if (Math.abs(1 - tileScale) > 0.002) {
                layers.zoomLevel = zoomLevel;
                layers.tileScale = tileScale;
            } else {
                layers.zoomLevel = zoomLevel;
                layers.tileScale = null;
            }
            // The canvas changes per frame, so the drawer must be re-pointed each time before
            // layers draw through it.
            canvasDrawer.canvas = canvas;
            layers.draw(canvasDrawer);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        layers.viewWidth = w;
        layers.viewHeight = h;

        // Without pending bounds, the offset shifts by half the size change so the same map point
        // stays at the view centre; growing from 400 to 600 wide subtracts (400 - 600) / 2 = 100
        // from offsetX.
        if (pendingBounds == null) {
            projection.offsetX = projection.offsetX + (oldW - w) / 2;
            projection.offsetY = projection.offsetY + (oldH - h) / 2;
        } else {
            // Uses the padding stored by setBounds, already converted to pixels, and adopts the
            // scale fitToBounds returns.
            scale = projection.fitToBounds(pendingBounds, pendingPadding, getWidth(), getHeight(), 16, 1048576);
            pendingBounds = null;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The scale detector sees every event, even when scrolling is disabled; the event counts
        // as handled if either detector handled it.
        boolean scaleChanged = scaleDetector.onTouchEvent(event);
        boolean scrolled = false;

        if (scrollingEnabled) {
            scrolled = gestureDetector.onTouchEvent(event);
        }

        return scaleChanged || scrolled;
    }

    @Override
    public void computeScroll() {
        // The framework calls this while drawing; during a fling each call copies the scroller
        // position into the projection, and postInvalidate keeps frames coming until
        // computeScrollOffset reports the fling finished.
        if (scroller.computeScrollOffset()) {
            projection.offsetX = scroller.getCurrX();
            projection.offsetY = scroller.getCurrY();
            if (callbacks.listener != null) {
                callbacks.listener.onMapChanged();
            }
            postInvalidate();
        }
    }

    /**
     * Climbs from 16 by doubling to the first power of two above 110% of scale and returns the
     * ratio to it: scale 65536 gives 72089.6, target 131072, factor 2; scale 70000 gives 77000,
     * also target 131072, factor ≈ 1.87.
     */
    private float zoomInFactor() {
        double targetScale = 16f;

        while (scale * 1.1d > targetScale) {
            targetScale *= 2d;
        }
        return (float) (targetScale / scale);
    }

    /**
     * Halves from 1048576 down to the first power of two at or below 90% of scale: scale 65536
     * gives 58982.4, target 32768, factor 0.5.
     */
    private float zoomOutFactor() {
        double targetScale = 1048576f;

        while (scale * 0.9d < targetScale) {
            targetScale /= 2d;
        }
        return (float) (targetScale / scale);
    }

    @Override
    public float getZoomLevel() {
        // Fractional zoom: scale 65536 gives 16.0, scale 100000 about 16.61.
        return (float) (Math.log(scale) / Math.log(2));
    }

    @Override
    public void setZoomLevel(final float zoomLevel) {
        // Level 3 gives 8, clamped up to 16; level 21 gives 2097152, clamped down to 1048576. The
        // zoom pivots on the view centre.
        scale = Math.pow(2, zoomLevel);
        scale = Math.min(Math.max(scale, 16), 1048576f);
        projection.setCenter(scale, getWidth() / 2, getHeight() / 2);
        if (callbacks.listener != null) {
            callbacks.listener.onMapChanged();
        }
        postInvalidate();
    }

    @Override
    public double getLatitude() {
        // Projection y of the view centre in radians from the top edge; the inverse Mercator step
        // maps y = π to latitude 0 and y = 0 to about 1.4844 rad (about 85.05°).
        final double y = (getHeight() / 2 + projection.offsetY) / projection.pixelsPerRadian;
        final double latitude = 2 * Math.atan(Math.exp(Math.PI - y)) - Math.PI / 2;
        // Radians to degrees, in units of 1/6,000,000 degree
        return !Double.isNaN(latitude) ? 3.437746770785E08 * latitude : Double.NaN;
    }

    @Override
    public double getLongitude() {
        // x = π is longitude 0; the result is not wrapped, so offsets past the world edge give
        // longitudes beyond ±π.
        final double x = (getWidth() / 2 + projection.offsetX) / projection.pixelsPerRadian;
        final double longitude = x - Math.PI;
        return !Double.isNaN(longitude) ? 3.437746770785E08 * longitude : Double.NaN;
    }

    @Override
    public void setCenter(final double latitude, final double longitude) {
        // Inverse of getLatitude and getLongitude: the target is converted to projection pixels,
        // then half the view size is subtracted so the point lands at the centre; integer halves
        // round odd sizes down.
        final int halfWidth = getWidth() / 2;
        final int halfHeight = getHeight() / 2;
        projection.offsetX =
                ((!Double.isNaN(longitude) ? longitude / 3.437746770785E08 : Double.NaN) + Math.PI) * projection.pixelsPerRadian - halfWidth;
        projection.offsetY =
                MercatorProjection.latitudeToY(!Double.isNaN(latitude) ? latitude / 3.437746770785E08 : Double.NaN, projection.pixelsPerRadian) - halfHeight;
        if (callbacks.listener != null) {
            callbacks.listener.onMapChanged();
        }
        postInvalidate();
    }

    @Override
    public void setMapType(final int mapType) {
    }

    @Override
    public void setScrollingEnabled(final boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    @Override
    public void setBounds(final BoundingBox boundingBox,
                          final float pixelsPadding) {
        // The padding is converted from density-independent units to pixels and truncated; at
        // density 2.0, a value of 8 becomes 16.
        final int intPadding = (int)
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelsPadding, getResources().getDisplayMetrics());
        if ((getWidth() == 0) && (getHeight() == 0)) {
            // View has no size yet, delay the reframing
            pendingBounds = boundingBox;
            pendingPadding = intPadding;
        } else {
            // The zoom limits 16 and 1048576 are passed to fitToBounds, and its return value
            // becomes the new scale.
            scale = projection.fitToBounds(boundingBox, intPadding, getWidth(), getHeight(), 16, 1048576);
            if (callbacks.listener != null) {
                callbacks.listener.onMapChanged();
            }
            postInvalidate();
        }
    }

    @Override
    public void animateTo(final double latitude,
                          final double longitude,
                          final Runnable callback) {
        // Stops any fling and running view animation first, so only the new pan drives the
        // offsets.
        scroller.abortAnimation();
        clearAnimation();

        final double startOffsetX = projection.offsetX;
        final double startOffsetY = projection.offsetY;
        // The start offset cancels out, leaving the target's pixel position minus half the view
        // width, as in setCenter; the float cast narrows that difference to single precision.
        final double endOffsetX = (float) (((!Double.isNaN(longitude) ? longitude / 3.437746770785E08 : Double.NaN) + Math.PI)
                * projection.pixelsPerRadian - projection.offsetX) + startOffsetX - getWidth() / 2;
        final double endOffsetY = (float) (MercatorProjection.latitudeToY(
                !Double.isNaN(latitude) ? latitude / 3.437746770785E08 : Double.NaN, projection.pixelsPerRadian)
                - projection.offsetY) + startOffsetY - getHeight() / 2;
        final Animation panAnimation = new PanAnimation(startOffsetX, startOffsetY, endOffsetX, endOffsetY);
        panAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation a) {
            }

            @Override
            public void onAnimationEnd(final Animation a) {
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onAnimationRepeat(final Animation a) {
            }
        });
        // callback runs from onAnimationEnd once the 250 ms pan has finished.
        startAnimation(panAnimation);
    }

    @Override
    public void panTo(final double latitude, final double longitude) {
        scroller.abortAnimation();
        clearAnimation();

        // Factor that takes scale to 2^17 once the pan ends; at or above that scale it is 1 and
        // the zoom leaves scale unchanged. Scale 65536 gives factor 2.
        final float zoomBeforeFactor = Math.max(1,  (float) (Math.pow(2, 17) / scale));
        final Animation zoomInAnimation = new ZoomAnimation(zoomBeforeFactor);
        zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
            private Runnable callback = null;

            @Override
            public void onAnimationStart(final Animation a) {
            }

            @Override
            public void onAnimationEnd(final Animation a) {
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onAnimationRepeat(final Animation a) {
            }
        });

        final double startOffsetX = projection.offsetX;
        final double startOffsetY = projection.offsetY;
        final double endOffsetX = (float) (((!Double.isNaN(longitude) ? longitude / 3.437746770785E08 : Double.NaN) + Math.PI)
                * projection.pixelsPerRadian - projection.offsetX) + startOffsetX - getWidth() / 2;
        final double endOffsetY = (float) (MercatorProjection.latitudeToY(
                !Double.isNaN(latitude) ? latitude / 3.437746770785E08 : Double.NaN, projection.pixelsPerRadian)
                - projection.offsetY) + startOffsetY - getHeight() / 2;
        final Animation panAnimation = new PanAnimation(startOffsetX, startOffsetY, endOffsetX, endOffsetY);
        panAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation a) {
            }

            @Override
            public void onAnimationEnd(final Animation a) {
                // The zoom starts only after the pan ends, so the pan targets computed above use
                // the current scale.
                startAnimation(zoomInAnimation);
            }

            @Override
            public void onAnimationRepeat(final Animation a) {
            }
        });
        startAnimation(panAnimation);
    }

    @Override
    public void pause() {
        scroller.abortAnimation();
        clearAnimation();
        // One animated zoom-in step to the next power of two, using zoomInFactor.
        startAnimation(new ZoomAnimation(zoomInFactor()));
    }

    @Override
    public void resume() {
        scroller.abortAnimation();
        clearAnimation();
        // One animated zoom-out step to the previous power of two, using zoomOutFactor.
        startAnimation(new ZoomAnimation(zoomOutFactor()));
    }

    @Override
    public void restoreState(final Bundle savedInstanceState) {
        DisplayUtil.SavedState.restore(savedInstanceState, this);
    }

    @Override
    public void saveState(final Bundle outState) {
        DisplayUtil.SavedState.save(outState, this);
    }

    /* package */ final class ZoomAnimation
            extends Animation {
        private float zoomFactor;
        /**
         * Time fraction already applied; starts at 0 so the first frame applies the whole elapsed
         * fraction.
         */
        private float lastInterpolatedTime;

        public ZoomAnimation(final float zoomFactor) {
            this.zoomFactor = zoomFactor;
            this.lastInterpolatedTime = 0f;
            setInterpolator(new LinearInterpolator());
            // Linear 250 ms run; equal time slices multiply scale by equal ratios.
            setDuration(250);
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Applies only the share of the factor for time since the last frame, so the steps
            // multiply to zoomFactor overall: with factor 2 and frames at 0.5 and 1.0, each
            // multiplies by √2.
            scale *= (float) Math.pow(zoomFactor, interpolatedTime - lastInterpolatedTime);
            // Clamping every frame stops a zoom at the 16 or 1048576 limit instead of overshooting
            // it.
            scale = Math.min(Math.max(scale, 16), 1048576);
            projection.setCenter(scale, getWidth() / 2, getHeight() / 2);
            if (callbacks.listener != null) {
                callbacks.listener.onMapChanged();
            }
            postInvalidate();
            // Updated after the step is applied, so the next frame measures its exponent from this
            // one.
            lastInterpolatedTime = interpolatedTime;
        }
    }

    /* package */ final class PanAnimation
            extends Animation {
        private double startX;
        private double startY;
        private double endX;
        private double endY;

        public PanAnimation(final double startX, final double startY, final double endX, final double endY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            // Ease-in-out over 250 ms; offsets move along a straight line, paced by the eased
            // time.
            setInterpolator(new AccelerateDecelerateInterpolator());
            setDuration(250);
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // At interpolatedTime 0 this is exactly the start offset and at 1 exactly the end
            // offset.
            projection.offsetX = startX + (endX - startX) * interpolatedTime;
            projection.offsetY = startY + (endY - startY) * interpolatedTime;
            if (callbacks.listener != null) {
                callbacks.listener.onMapChanged();
            }
            postInvalidate();
        }
    }

    /* package */ final class ScaleListener
            implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // getScaleFactor is relative to the previous scale event, so multiplying accumulates
            // the pinch; the zoom pivots on the fingers' focus point.
            scale *= detector.getScaleFactor();
            scale = Math.min(Math.max(scale, 16), 1048576);
            projection.setCenter(scale, detector.getFocusX(), detector.getFocusY());
            if (callbacks.listener != null) {
                callbacks.listener.onMapChanged();
            }
            postInvalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            // A new pinch stops flings and animations so they do not move the map against the
            // gesture.
            scroller.abortAnimation();
            clearAnimation();
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
        }
    }

    /* package */ final class TouchGestureListener
            implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(final MotionEvent event) {
            // Any touch-down halts a running fling or animation, so a tap or drag takes over at
            // once.
            scroller.abortAnimation();
            clearAnimation();
            return false;
        }

        @Override
        public void onShowPress(final MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent event) {
            // Coordinates are truncated to whole pixels before the hit test.
            final float x = (int) event.getX();
            final float y = (int) event.getY();
            // Topmost marker whose bounds contain the tap
            MarkerItem marker = null;
            // Scans items from last to first, so the last listed marker that matches wins; only
            // markers with non-empty bounds are tested, using half-open ranges [left, right) and
            // [top, bottom).
            for (int i = layers.items.size() - 1; i >= 0; i--) {
                final Element item = layers.items.get(i);
                if (item.type == Element.ItemType.Marker) {
                    final MarkerItem candidate = (MarkerItem) item;
                    // renderData must be a Bounds for every marker, or this cast throws.
                    final Bounds bounds = (Bounds) candidate.renderData;
                    if (bounds.left < bounds.right && bounds.top < bounds.bottom
                            && x >= bounds.left && x < bounds.right
                            && y >= bounds.top && y < bounds.bottom) {
                        marker = candidate;
                        break;
                    }
                }
            }
            // Returns true only on a marker hit; a tap on empty map still notifies the listener
            // but returns false.
            if (marker != null) {
                if (callbacks.listener != null) {
                    callbacks.listener.onMarkerClicked(marker);
                }
                return true;
            } else {
                if (callbacks.listener != null) {
                    callbacks.listener.onMapClicked();
                }
                return false;
            }
        }

        @Override
        public boolean onScroll(final MotionEvent event1, final MotionEvent event2, final float distanceX, final float distanceY) {
            scroller.abortAnimation();
            clearAnimation();
            // distanceX and distanceY are the previous minus the current finger position, so
            // adding them moves the offset against the finger and the map follows it.
            final double offsetX = projection.offsetX + distanceX;
            final double offsetY = projection.offsetY + distanceY;
            projection.offsetX = offsetX;
            projection.offsetY = offsetY;
            if (callbacks.listener != null) {
                callbacks.listener.onMapChanged();
            }
            postInvalidate();
            return true;
        }

        @Override
        public void onLongPress(final MotionEvent event) {
        }

        @Override
        public boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
            scroller.abortAnimation();
            clearAnimation();
            // Velocities are negated because offsets move against the finger, and halved after
            // truncation: velocityX 1001.7 becomes -1001 / 2 = -500. The fling can travel at most
            // one view width or height either way from the start offset.
            scroller.fling((int) projection.offsetX,
                           (int) projection.offsetY,
                           -(int) velocityX / 2,
                           -(int) velocityY / 2,
                           (int) projection.offsetX - getWidth(),
                           (int) projection.offsetX + getWidth(),
                           (int) projection.offsetY - getHeight(),
                           (int) projection.offsetY + getHeight());
            // Triggers drawing, and with it computeScroll, which applies the fling positions.
            postInvalidate();
            return true;
        }
    }
}
