/*
 * Drives a GoogleMap from coordinates scaled by 6E06, converting to degrees by division and back
 * by multiplication. setCenter stores a target, and stepAnimation glides the camera toward it in
 * small moveCamera steps posted on a Handler every 10 ms until about 100 ms have passed. pause and
 * resume run a zoom animation and suspend stepping for 500 ms through the ready flag and
 * resumeRunnable. Bounds set before the map size is known wait in pendingBounds until
 * applyPendingBounds can use width and height.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * An implementation of MapApi that uses an underlying GoogleMap, but that
 * produces smooth movements by issuing multiple small updates over time.
 */
public final class CameraAnimator implements MapDelegate, MapApi, Runnable {

    private GoogleMap map;
    /**
     * Time of the latest animation step in System.nanoTime units; setCenter reuses it to restart
     * the timer of a running animation.
     */
    private long now;
    private long animationStart;
    /**
     * Non-null only while an animation toward it is running; stepAnimation clears it once the
     * animation ends.
     */
    private LatLng targetCenter;
    private LatLng currentCenter;
    private Runnable stepRunnable = this;
    /**
     * While false, setCenter records the target but does not step; resumeRunnable sets it back to
     * true and continues.
     */
    boolean ready;
    private final Handler handler;

    @Override
    public void run() {
        stepAnimation();
    }

    /**
     * Posted by scheduleResume so that stepping restarts 500 ms after a pause or resume zoom
     * begins.
     */
    private Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            ready = true;
            stepAnimation();
        }
    };

    public CameraAnimator(Context context, GoogleMap map) {
        this.map = map;
        this.context = context;
        ready = true;
        handler = new Handler();
    }

    @Override
    public void pause() {
        if (map != null) {
            // The zoom is animated, and scheduleResume then holds off center steps so they do not
            // interrupt it.
            CameraUpdate update = CameraUpdateFactory.zoomIn();
            map.animateCamera(update);
            scheduleResume();
        }
    }

    @Override
    public void resume() {
        if (map != null) {
            CameraUpdate update = CameraUpdateFactory.zoomOut();
            map.animateCamera(update);
            scheduleResume();
        }
    }

    @Override
    public void setCenter(double offsetX, double offsetY) {
        // Cancels any step already posted so that only one chain of steps runs at a time.
        handler.removeCallbacks(stepRunnable);
        // A new target during a running animation restarts the 100 ms window from the last step
        // time; otherwise the window starts now.
        animationStart = targetCenter != null
            ? now
            : System.nanoTime();
        targetCenter = new LatLng(
            offsetX / 6E06,
            offsetY / 6E06);
        // On the very first call there is no current position to glide from, so the first step
        // jumps straight to the target.
        if (currentCenter == null)
            currentCenter = targetCenter;
        if (ready)
            stepAnimation();
    }

    void stepAnimation() {
        if (targetCenter != null && currentCenter != null) {
            now = System.nanoTime();
            // Elapsed nanoseconds divided by 1e8, so progress reaches 1 after 100 ms; for example,
            // 50 ms gives 0.5.
            double progress = (now - animationStart) / 1e8;
            if (progress >= 1d) {
                currentCenter = targetCenter;
                targetCenter = null;
            } else {
                // Each step blends from the position reached so far, not from the start, so the
                // camera covers most of the distance early and slows near the target.
                currentCenter = new LatLng(
                    currentCenter.latitude * (1 - progress) + targetCenter.latitude * progress,
                    currentCenter.longitude * (1 - progress) + targetCenter.longitude * progress);
                // Schedules the next step in 10 ms; the chain stops once progress reaches 1.
                handler.postDelayed(stepRunnable, 10L);
            }
            CameraUpdate update = CameraUpdateFactory.newLatLng(currentCenter);
            map.moveCamera(update);
        }
    }

    /**
     * Calling it again during the delay cancels the earlier resume, so stepping restarts 500 ms
     * after the latest call.
     */
    void scheduleResume() {
        ready = false;
        handler.removeCallbacks(stepRunnable);
        handler.removeCallbacks(resumeRunnable);
        handler.postDelayed(resumeRunnable, 500);
    }

    /**
     * Whether the given center point is less than half a metre away from the
     * current center.
     */
    private boolean isNear(double centerX, double centerY) {
        // The scaled point goes through ScaledCoordinate and GeoCoordinate, and the camera target
        // is converted from degrees to radians so both sides use the same units.
        ScaledCoordinate coord = new ScaledCoordinate(centerX, centerY);
        GeoCoordinate center = ScaledCoordinate.toGeoCoordinate(coord.latitude, coord.longitude);
        LatLng existingCenter = map.getCameraPosition().target;
        GeoCoordinate existing = new GeoCoordinate(
            existingCenter.latitude * Math.PI / 180.0,
            existingCenter.longitude * Math.PI / 180.0);
        // The result of distanceTo is scaled by 6.371E06 and compared with 0.5 as a distance in
        // metres.
        double dist = existing.distanceTo(center) * 6.371E06;
        return dist < 0.5;
    }

    @Override
    public void animateTo(double offsetX, double offsetY, Runnable finished) {
        // When the camera is already within half a metre, the callback runs at once and no
        // animation starts.
        if (isNear(offsetX, offsetY)) {
            if (finished != null)
                finished.run();
        } else {
            // Runs a 250 ms animation; finished runs both when it completes and when it is
            // cancelled, so the caller always gets its callback.
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(
                offsetX / 6E06,
                offsetY / 6E06)), 250, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (finished != null)
                        finished.run();
                }

                @Override
                public void onCancel() {
                    if (finished != null)
                        finished.run();
                }
            });
        }
    }

    @Override
    public void panTo(double offsetX, double offsetY) {
        // Four cases: near at zoom 17 or more does nothing; near below 17 only zooms to 17; far
        // below 17 moves and zooms to 17; far at 17 or more only pans.
        boolean near = isNear(offsetX, offsetY);
        float zoom = map.getCameraPosition().zoom;
        boolean zoomSmall = zoom < 17.0F;

        if (!(near && !zoomSmall)) {
            CameraUpdate update = zoomSmall
                ? (near
                    ? CameraUpdateFactory.zoomTo(17.0F)
                    : CameraUpdateFactory.newLatLngZoom(new LatLng(
                        offsetX / 6E06,
                        offsetY / 6E06),
                        17.0F))
                : CameraUpdateFactory.newLatLng(new LatLng(
                    offsetX / 6E06,
                    offsetY / 6E06));

            map.animateCamera(update, 250, new GoogleMap.CancelableCallback() {
                // Always null here, so the callbacks below do nothing.
                private Runnable finished = null;

                @Override
                public void onFinish() {
                    if (finished != null)
                        finished.run();
                }

                @Override
                public void onCancel() {
                    if (finished != null)
                        finished.run();
                }
            });
        }
    }

    @Override
    public float getZoomLevel() {
        return map.getCameraPosition().zoom;
    }

    @Override
    public void setZoomLevel(float r) {
        CameraUpdate update = CameraUpdateFactory.zoomTo(r);
        map.moveCamera(update);
    }

    /** Pending bounds to apply when the map size is known. */
    private BoundingBox pendingBounds;
    /** Padding around the pending bounds, in dip. */
    private float padding;
    /** Width of the map, in pixels. */
    int width;
    /** Height of the map, in pixels. */
    int height;

    /** Context for density-scale-independent pixel conversion. */
    private Context context;

    @Override
    public void setBounds(BoundingBox box, float dip) {
        // Stored before the size check so a later applyPendingBounds call, once width and height
        // are known, can still apply them.
        pendingBounds = box;
        padding = dip;
        applyPendingBounds();
    }

    /**
     * Updates the map position using pending bounds. This method does nothing
     * unless a set of bounds and a size is available.
     */
    void applyPendingBounds() {
        // Bounds stay pending until a box is given and both width and height are nonzero.
        if (pendingBounds == null || width == 0 || height == 0)
            return;
        // Converts the dip padding into pixels with the display density before it goes to
        // newLatLngBounds.
        int edgeInsets =
            (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                padding,
                context.getResources().getDisplayMetrics());
        LatLngBounds latLngBounds = DisplayUtil.BoundsConverter.toLatLngBounds(pendingBounds);
        if (latLngBounds != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, edgeInsets);
            map.moveCamera(update);
        }
        // Cleared even when the conversion gives null, so each box is tried at most once.
        pendingBounds = null;
    }

    @Override
    public double getLatitude() {
        // Converts the camera latitude from degrees back into the 6E06-scaled units that the
        // setters take.
        return map.getCameraPosition().target.latitude * 6E06;
    }

    @Override
    public double getLongitude() {
        return map.getCameraPosition().target.longitude * 6E06;
    }

    private int mapType;

    @Override
    public void setMapType(int mapType) {
        this.mapType = mapType;
        // Maps this class's type codes 0, 1 and 2 to GoogleMap codes 2, 1 and 0; any other value
        // is stored but leaves the map unchanged.
        switch (mapType) {
        case 0:
            map.setMapType(2);
            break;
        case 1:
            map.setMapType(1);
            break;
        case 2:
            map.setMapType(0);
            break;
        }
    }

    @Override
    public void setScrollingEnabled(boolean enabled) {
        UiSettings settings = map.getUiSettings();
        settings.setScrollGesturesEnabled(enabled);
    }

    @Override
    public boolean isScrollingEnabled() {
        return map.getUiSettings().isScrollGesturesEnabled();
    }

    @Override
    public void restoreState(Bundle state) {
        // Saving and restoring state is handled by DisplayUtil.SavedState, which gets this
        // instance.
        DisplayUtil.SavedState.restore(state, this);
    }

    @Override
    public void saveState(Bundle state) {
        DisplayUtil.SavedState.save(state, this);
    }

}
