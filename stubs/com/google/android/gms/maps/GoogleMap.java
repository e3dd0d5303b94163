// Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap), which no registry serves. It
// keeps what the app puts on the map (camera, markers, lines, polygons, circles, tile overlays),
// answers camera questions with a Web Mercator projection over the MapView's size, reports camera
// changes, map and marker taps to the listeners, and has its MapView draw the shapes plainly.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.ShapeOwner;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements ShapeOwner {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0d, 0.0d), MIN_ZOOM, 0.0f, 0.0f);
    private int mapType = MAP_TYPE_NORMAL;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        changed();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, this);
        polylines.add(polyline);
        changed();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, this);
        polygons.add(polygon);
        changed();
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, this);
        circles.add(circle);
        changed();
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, this);
        tileOverlays.add(overlay);
        changed();
        return overlay;
    }

    /** Takes every marker, line, polygon, circle and tile overlay off the map. */
    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        tileOverlays.clear();
        changed();
    }

    /** What is on the map now, in the order it was added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        changed();
    }

    public int getMapType() {
        return mapType;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera, tileSize()));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The stand-in does not animate: the camera is moved at once and the callback told after. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    @Deprecated
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    @Override
    public void removed(Object shape) {
        markers.remove(shape);
        polylines.remove(shape);
        polygons.remove(shape);
        circles.remove(shape);
        tileOverlays.remove(shape);
        changed();
    }

    @Override
    public void changed() {
        view.invalidate();
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        changed();
        // As with Maps, the listener hears of the move on the main thread after the call returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    // --- projection -------------------------------------------------------------------------

    /** Web Mercator y of a latitude: 0 at the top of the world, 1 at the bottom. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511d, Math.min(85.0511d, latitude))));
        return 0.5d - Math.log((1.0d + sin) / (1.0d - sin)) / (4.0d * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0d - 2.0d * mercatorY))));
    }

    /** The world width in pixels at zoom 0: 256 dp. */
    private double tileSize() {
        Resources resources = view.getResources();
        return 256.0d * (resources != null ? resources.getDisplayMetrics().density : 1.0f);
    }

    private double worldSize() {
        return tileSize() * Math.pow(2.0d, camera.zoom);
    }

    PointF toScreen(LatLng point) {
        double world = worldSize();
        double dx = (point.longitude - camera.target.longitude) / 360.0d * world;
        double dy = (mercatorY(point.latitude) - mercatorY(camera.target.latitude)) * world;
        return new PointF((float) (view.getWidth() / 2.0d + dx), (float) (view.getHeight() / 2.0d + dy));
    }

    LatLng fromScreen(float x, float y) {
        double world = worldSize();
        double lng = camera.target.longitude + (x - view.getWidth() / 2.0d) / world * 360.0d;
        double my = mercatorY(camera.target.latitude) + (y - view.getHeight() / 2.0d) / world;
        return new LatLng(latitudeOf(my), lng);
    }

    // --- what the MapView asks ---------------------------------------------------------------

    /** A drag by (dx, dy) pixels moves the camera the other way, when scroll gestures are on. */
    void scrollBy(float dx, float dy) {
        if (uiSettings.isScrollGesturesEnabled()) {
            setCamera(new CameraPosition(fromScreen(view.getWidth() / 2.0f + dx, view.getHeight() / 2.0f + dy),
                camera.zoom, camera.tilt, camera.bearing));
        }
    }

    /** A tap hits the last drawn visible marker within 24 dp of it, else the map. */
    void tap(float x, float y) {
        float slop = 24.0f * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF p = toScreen(marker.getPosition());
            if (marker.isVisible() && Math.abs(p.x - x) <= slop && Math.abs(p.y - y) <= slop) {
                if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
                    return;
                }
                break;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    void saveState(Bundle state) {
        state.putDouble("map.latitude", camera.target.latitude);
        state.putDouble("map.longitude", camera.target.longitude);
        state.putFloat("map.zoom", camera.zoom);
        state.putInt("map.type", mapType);
    }

    void restoreState(Bundle state) {
        if (state != null && state.containsKey("map.zoom")) {
            camera = new CameraPosition(new LatLng(state.getDouble("map.latitude"), state.getDouble("map.longitude")),
                state.getFloat("map.zoom"), 0.0f, 0.0f);
            mapType = state.getInt("map.type", MAP_TYPE_NORMAL);
        }
    }

    void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(mapType == MAP_TYPE_SATELLITE || mapType == MAP_TYPE_HYBRID ? 0xff3b4a3a : 0xffe8e4dc);
        List<Object> shapes = new ArrayList<>();
        shapes.addAll(tileOverlays);
        shapes.addAll(polygons);
        shapes.addAll(circles);
        shapes.addAll(polylines);
        // Drawn lowest z-index first; markers always on top, as in Maps.
        java.util.Collections.sort(shapes, (a, b) -> Float.compare(zIndexOf(a), zIndexOf(b)));
        for (Object shape : shapes) {
            if (shape instanceof TileOverlay) {
                drawTiles(canvas, (TileOverlay) shape);
            } else if (shape instanceof Polygon) {
                Polygon polygon = (Polygon) shape;
                Path path = pathOf(polygon.getPoints(), true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
                stroke(canvas, paint, path, polygon.getStrokeColor(), polygon.getStrokeWidth());
            } else if (shape instanceof Circle) {
                Circle circle = (Circle) shape;
                PointF c = toScreen(circle.getCenter());
                // Metres to pixels at the circle's latitude.
                double metresPerPixel = 40075016.686d * Math.cos(Math.toRadians(circle.getCenter().latitude)) / worldSize();
                float r = (float) (circle.getRadius() / metresPerPixel);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.getFillColor());
                canvas.drawCircle(c.x, c.y, r, paint);
                Path path = new Path();
                path.addCircle(c.x, c.y, r, Path.Direction.CW);
                stroke(canvas, paint, path, circle.getStrokeColor(), circle.getStrokeWidth());
            } else {
                Polyline line = (Polyline) shape;
                stroke(canvas, paint, pathOf(line.getPoints(), false), line.getColor(), line.getWidth());
            }
        }
        for (Marker marker : markers) {
            if (!marker.isVisible()) {
                continue;
            }
            PointF p = toScreen(marker.getPosition());
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap(view.getResources()) : null;
            paint.setAlpha(Math.round(marker.getAlpha() * 255));
            if (icon == null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xffd03030);
                canvas.drawCircle(p.x, p.y, 8.0f, paint);
                continue;
            }
            canvas.save();
            canvas.rotate(marker.getRotation(), p.x, p.y);
            canvas.drawBitmap(icon, p.x - icon.getWidth() * marker.getAnchorU(), p.y - icon.getHeight() * marker.getAnchorV(), paint);
            canvas.restore();
        }
    }

    private static float zIndexOf(Object shape) {
        if (shape instanceof TileOverlay) return ((TileOverlay) shape).getZIndex();
        if (shape instanceof Polygon) return ((Polygon) shape).getZIndex();
        if (shape instanceof Circle) return ((Circle) shape).getZIndex();
        return ((Polyline) shape).getZIndex();
    }

    private Path pathOf(List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = toScreen(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        if (close && !points.isEmpty()) {
            path.close();
        }
        return path;
    }

    private static void stroke(Canvas canvas, Paint paint, Path path, int color, float width) {
        if (width > 0.0f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setColor(color);
            canvas.drawPath(path, paint);
        }
    }

    /** Draws the overlay's tiles that the view shows, asking the provider for missing ones. */
    private void drawTiles(Canvas canvas, TileOverlay overlay) {
        int zoom = Math.round(camera.zoom);
        int count = 1 << zoom;
        double tilePixels = worldSize() / Math.pow(2.0d, zoom);
        PointF topLeft = toScreen(new LatLng(latitudeOf(0.0d), -180.0d));
        int firstX = (int) Math.floor(-topLeft.x / tilePixels);
        int firstY = Math.max(0, (int) Math.floor(-topLeft.y / tilePixels));
        int lastX = (int) Math.floor((view.getWidth() - topLeft.x) / tilePixels);
        int lastY = Math.min(count - 1, (int) Math.floor((view.getHeight() - topLeft.y) / tilePixels));
        for (int y = firstY; y <= lastY; y++) {
            for (int x = firstX; x <= lastX; x++) {
                Tile tile = overlay.getTile(((x % count) + count) % count, y, zoom);
                if (tile == null || tile == TileProvider.NO_TILE || tile.data == null) {
                    continue;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                if (bitmap != null) {
                    float left = (float) (topLeft.x + x * tilePixels);
                    float top = (float) (topLeft.y + y * tilePixels);
                    canvas.drawBitmap(bitmap, null,
                        new android.graphics.RectF(left, top, (float) (left + tilePixels), (float) (top + tilePixels)), null);
                }
            }
        }
    }
}
