package app.core;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers named DisplayUtil.* by their callers. The map ones convert the app's scaled coordinates
 * (degrees times 6E06) for Google Maps and carry a map's camera state through a Bundle.
 */
public final class DisplayUtil {
    private DisplayUtil() {
    }

    /** Scaled coordinates to map points. */
    public static final class PointConverter {
        private PointConverter() {
        }

        public static List<LatLng> toLatLngList(List<ScaledCoordinate> points) {
            List<LatLng> result = new ArrayList<>();
            if (points != null) {
                for (ScaledCoordinate point : points) {
                    result.add(new LatLng(point.latitude / 6E06, point.longitude / 6E06));
                }
            }
            return result;
        }
    }

    /** A scaled bounding box to map bounds; null when the box has no valid corners. */
    public static final class BoundsConverter {
        private BoundsConverter() {
        }

        public static LatLngBounds toLatLngBounds(BoundingBox box) {
            if (box == null || !ScaledCoordinate.isValid(box.minLatitude, box.minLongitude)
                    || !ScaledCoordinate.isValid(box.maxLatitude, box.maxLongitude)
                    || box.minLatitude > box.maxLatitude) {
                return null;
            }
            return new LatLngBounds(new LatLng(box.minLatitude / 6E06, box.minLongitude / 6E06),
                new LatLng(box.maxLatitude / 6E06, box.maxLongitude / 6E06));
        }
    }

    /**
     * Saves a map's centre, zoom and scrolling into a Bundle and applies them to another map, so
     * that a map keeps its view when it is replaced (a placeholder by the real map, one map
     * implementation by another). Map type and bounds are applied when the Bundle holds them.
     */
    public static final class SavedState {
        static final String LATITUDE = "map.center.latitude";
        static final String LONGITUDE = "map.center.longitude";
        static final String ZOOM = "map.zoom";
        static final String SCROLLING = "map.scrolling";
        static final String MAP_TYPE = "map.type";
        static final String BOUNDS = "map.bounds";
        static final String PADDING = "map.bounds.padding";

        private SavedState() {
        }

        public static void save(Bundle state, MapDelegate map) {
            state.putDouble(LATITUDE, map.getLatitude());
            state.putDouble(LONGITUDE, map.getLongitude());
            state.putFloat(ZOOM, map.getZoomLevel());
            state.putBoolean(SCROLLING, map.isScrollingEnabled());
        }

        public static void restore(Bundle state, MapDelegate map) {
            if (state == null) {
                return;
            }
            if (state.containsKey(MAP_TYPE)) {
                map.setMapType(state.getInt(MAP_TYPE));
            }
            if (!Float.isNaN(state.getFloat(ZOOM, Float.NaN))) {
                map.setZoomLevel(state.getFloat(ZOOM));
            }
            if (state.containsKey(SCROLLING)) {
                map.setScrollingEnabled(state.getBoolean(SCROLLING));
            }
            double latitude = state.getDouble(LATITUDE, Double.NaN);
            double longitude = state.getDouble(LONGITUDE, Double.NaN);
            if (ScaledCoordinate.isValid(latitude, longitude)) {
                map.setCenter(latitude, longitude);
            }
            double[] bounds = state.getDoubleArray(BOUNDS);
            if (bounds != null && bounds.length == 4) {
                map.setBounds(new BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3]), state.getFloat(PADDING));
            }
        }
    }
    /**
     * The screen's orientation in degrees as the live screen names them: 0 portrait, 90
     * landscape, 180 reverse portrait, 270 reverse landscape. The display's rotation is read
     * against its natural orientation, so devices that are naturally wide count right too.
     */
    public static final class Initializer {
        /** The app's texts and units, for views that have no AppContext at hand; set at start. */
        public static FormatSettings2 formats;

        /**
         * The last step of the app's start: hands the app's format settings to the display helpers.
         */
        public static void apply(final FormatSettings2 settings) {
            formats = settings;
        }

        public static int getOrientation(final android.content.Context context) {
            final android.view.Display display = ((android.view.WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
            final android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);
            final int rotation = display.getRotation();
            final boolean turned = rotation == android.view.Surface.ROTATION_90 || rotation == android.view.Surface.ROTATION_270;
            // Natural orientation is landscape when the unrotated width is the larger side.
            final boolean naturallyWide = turned ? size.y > size.x : size.x > size.y;
            final int quarter;
            switch (rotation) {
                case android.view.Surface.ROTATION_90: quarter = 1; break;
                case android.view.Surface.ROTATION_180: quarter = 2; break;
                case android.view.Surface.ROTATION_270: quarter = 3; break;
                default: quarter = 0;
            }
            // Quarter turns from portrait: 0 portrait, 1 landscape, 2 reverse portrait, 3
            // reverse landscape; a naturally wide screen starts one quarter on.
            switch ((quarter + (naturallyWide ? 1 : 0)) % 4) {
                case 1: return 90;
                case 2: return 180;
                case 3: return 270;
                default: return 0;
            }
        }
    }
}
