/*
 * Bridges the app's map abstraction to a Google Maps view. It inflates a ResizeTouchView and
 * forwards lifecycle calls to it. Once onMapReady supplies the GoogleMap, it builds a
 * CameraAnimator, sets up the map's UI and a tile overlay, and draws every stored Element as a map
 * object. Each element's handle holds the object drawn for it: drawFeature sets it, and
 * clearFeature removes the object and nulls the handle. Settings made before the map exists
 * collect in a MapState, which is copied into the renderer on the first onMapReady.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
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
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class MapFragment implements MapDelegate2, ChartHost, GoogleMap.OnCameraChangeListener, 
										   GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, 
										   ResizeTouchView.Listener, OnMapReadyCallback {
	/**
	 * Produces marker bitmaps from MarkerItem elements. It is built with the shared resource
	 * provider, 200 and the display density, and is released in destroyMap.
	 */
	private LabelRenderer iconCache;
	private ResizeTouchView mapView;
	private MapListener listener;
	/**
	 * Display density, or 1.0 when the host has no context. It multiplies every line and stroke
	 * width, so a width of 3 at density 2.0 becomes 6 pixels.
	 */
	private final float density;
	private OverlayView overlay;
	/**
	 * Holds every added element in insertion order, drawn or not. An element whose handle is null
	 * has no object on the map.
	 */
	private List<Element> features;
	private GoogleMap googleMap;
	private android.app.Fragment host;
	private CameraAnimator renderer;
	/**
	 * Set on the first onMapReady. Together with a non-null renderer, it decides whether
	 * getStateSaver and getRenderer return the renderer or mapState.
	 */
	private boolean mapReady;
	private MapState mapState;

	public MapFragment(android.app.Fragment hostFragment) {
		this.host = hostFragment;
		final Context ctx = hostFragment.getContext();
		this.overlay = new OverlayView(ctx);
		this.features = new ArrayList<>();
		this.googleMap = null;
		this.renderer = null;
		mapState = new MapState();
		mapReady = false;
		// Shared app resources come from the singleton container to build the MapResourceProvider
		// that the label renderer draws with.
		AppContainer instance = AppSingleton.getInstance();
		final Context ctx2 = instance.context; 
		final ImageSourceFactory timeFormat = instance.timeSource;
		final FormatSettings2 altitudeManager = instance.prefs;
		final ValueFormatter localizedNumbers = instance.mediaCache;

		final MapResourceProvider markerHelper = new MapResourceProvider(ctx2, timeFormat, altitudeManager, localizedNumbers);
		final Context context = hostFragment.getContext();
		this.iconCache = new LabelRenderer(
			markerHelper,
			200,
			context == null ? 1.0F : context.getResources().getDisplayMetrics().density);
		final Context densityContext = hostFragment.getContext();
		this.density = densityContext == null ? 1.0F : densityContext.getResources().getDisplayMetrics().density;
	}

	/**
	 * The listener may stay null; every map callback checks it before use.
	 */
	@Override public final void setCallback(MapListener listener2) {
		this.listener = listener2;
	}

	/**
	 * Must run before start, resume, pause, stop, onLowMemory and saveState, which all dereference
	 * mapView without a null check.
	 */
	@Override public final View createView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		mapView = (ResizeTouchView)inflater.inflate(com.valrinia.pro.R.layout.view_googlemapv2, container, false);
		final ResizeTouchView realViewCreator = this.mapView;

		// Allow everything while the map view is created, then restore the previous policy
		StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).permitAll().build());

		try {
			realViewCreator.onCreate(state);
		} finally {
			StrictMode.setThreadPolicy(old);
		}

		// getMapAsync must be called on the main thread; the map arrives in onMapReady.
		this.mapView.getMapAsync(this);
		return this.mapView;
	}

	/**
	 * Takes map objects off the map but leaves the features list as it is. It then drops the map,
	 * view, renderer and host, so lifecycle calls are only valid between createView and this
	 * method.
	 */
	@Override public final void destroyMap() {
		OverlayView overlayView = this.overlay;
		if (overlayView.tileOverlay != null) {
			TileOverlay tileOverlay = overlayView.tileOverlay;
			tileOverlay.remove();
		}
		// Nulling the reference means a later setScale only stores the z-index and does not touch
		// a removed overlay.
		overlayView.tileOverlay = null;
		Iterator<Element> localIterator;
		for(localIterator = this.features.iterator(); localIterator.hasNext();) {
			Element localSeries = localIterator.next();
			clearFeature(localSeries);
		}
		// mapView is null if createView never ran, so it is checked here.
		if(mapView != null) {
			mapView.onDestroy();
		}
		mapView = null;
		googleMap = null;
		renderer = null;
		host = null;
		if(iconCache != null) {
			// Emptying the bitmap cache frees the marker images before the renderer reference is
			// dropped.
			iconCache.cache.evictAll();
			iconCache = null;
		}
	}

	@Override public final void onLowMemory() {
		mapView.onLowMemory();
	}

	@Override public final void pause() {
		mapView.onPause();
	}

	@Override public final void stop() {
		mapView.onStop();
	}

	@Override public final void resume() {
		mapView.onResume();
	}

	@Override public final void start() {
		mapView.onStart();
	}

	/**
	 * Can run more than once; each step below either replaces earlier state or is guarded so that
	 * it happens only once.
	 */
	@Override public final void onMapReady(GoogleMap param1MapWrapper) {
		this.googleMap = param1MapWrapper;
		this.renderer = new CameraAnimator(this.host.getContext(), this.googleMap);
		final CameraAnimator rendererRef = this.renderer;
		// Width and height may still be 0 before layout; onSizeChanged2 supplies the real size
		// later.
		final int width = this.mapView.getWidth();
		final int height = mapView.getHeight();
		rendererRef.width = width;
		rendererRef.height = height;
		// Runs after the size is copied in, so pending bounds are applied against the view's
		// current dimensions.
		this.renderer.applyPendingBounds();
		// The touch listener is registered only after the renderer exists, because onTouch and
		// onSizeChanged2 dereference it.
		this.mapView.setListener(this);
		this.googleMap.getUiSettings().setZoomControlsEnabled(false);
		this.googleMap.getUiSettings().setCompassEnabled(false);
		this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		this.googleMap.getUiSettings().setMapToolbarEnabled(false);
		this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
		this.googleMap.setOnCameraChangeListener(this);
		this.googleMap.setOnMapClickListener(this);
		this.googleMap.setOnMarkerClickListener(this);
										final OverlayView overlayView = this.overlay;
		final Context ctx = this.host.getContext();
		final GoogleMap map4 = this.googleMap;
										// Any earlier tile overlay is removed first, so a repeated
		// onMapReady replaces the overlay instead of stacking a
										// second one.
										if (overlayView.tileOverlay != null) {
											TileOverlay tileOverlay = overlayView.tileOverlay;
			tileOverlay.remove();
										}
										overlayView.tileOverlay = null;
										// Unit 1 is density-independent pixels, so a tile is 256
										// dp; at density 2.0 that is 512 pixels.
										overlayView.tileSize = (int)TypedValue.applyDimension(1, 256.0F, ctx.getResources().getDisplayMetrics());
										final TileOverlayOptions opts = new TileOverlayOptions();
		// The z-index may have been set through setScale
										// before the overlay existed, and it is applied here.
		opts.zIndex(overlayView.zIndex);
		opts.tileProvider(overlayView);
										overlayView.tileOverlay = map4.addTileOverlay(opts);
										// Elements added before the map existed are drawn now.
										// drawFeature clears an old handle first, so elements
										// drawn on an earlier map are not doubled.
										final Iterator<Element> localIterator = this.features.iterator();
										for(; localIterator.hasNext();) {
											Element localSeries = localIterator.next();
											drawFeature(localSeries);
										}
										// The state gathered in mapState is copied into the
		// renderer only on the first onMapReady. mapReady stays true
										// afterwards, so later calls keep the renderer's own
										// state.
										if(!mapReady) {
											Bundle bundle = new Bundle();
			mapState.saveState(bundle);
			// mapState is serialized into a Bundle and restored into the renderer, carrying
			// settings made before the map was ready.
			DisplayUtil.SavedState.restore(bundle, renderer);
											mapReady = true;
		}
	}

	@Override public final void saveState(Bundle state) {
		mapView.onSaveInstanceState(state);
	}

	@Override public final MapApi getStateSaver() {
		// Until the first onMapReady has copied the early state into the renderer, callers get
		// mapState, so settings made before the map exists are kept rather than lost.
		return renderer != null && mapReady ? renderer : mapState;
	}

	/**
	 * Follows the same rule as getStateSaver, so both accessors always return the same object.
	 */
	@Override public final MapDelegate getRenderer() {
		return renderer != null && mapReady ? renderer : mapState;
	}

	//BEGIN CALL BACKS FROM MAP ENGINE

	@Override public final void onCameraChange(CameraPosition cameraPosition) {
		// Camera moves reach the listener only after onMapReady has set both the map and the
		// renderer.
		if (this.googleMap != null && this.renderer != null && this.listener != null)
			listener.onMapChanged();
	}

	@Override public final void onMapClick(LatLng param1LatLng) {
		if (this.googleMap != null && this.listener != null)
			listener.onMapClicked();
	}

	/**
	 * Scans all features for a Marker-type element whose handle equals the clicked marker; if
	 * several match, the last one wins. Position markers never match. Returning false lets the map
	 * run its default marker behaviour, and returning true consumes the click.
	 */
	@Override public final boolean onMarkerClick(Marker param1MapItemWrapper) {
		if (this.googleMap == null) {
			return false;
		}
		MarkerItem marker = null;
		Iterator<Element> localIterator = this.features.iterator();
		for (;;) {
			boolean bool = localIterator.hasNext();
			if (!bool) {
				break;
			}
			Element localSeries = localIterator.next();
			if (localSeries.type == Element.ItemType.Marker)
				if (param1MapItemWrapper.equals(localSeries.handle))
					marker = (MarkerItem)localSeries;
		}
		if (marker == null) {
			return false;
		}
		if (this.listener != null)
			listener.onMarkerClicked(marker);
		return true;
	}

	//END CALL BACKS FROM MAP ENGINE

	//BEGIN CALLS FROM FRAGMENT

	@Override public final void addLayer(Layer layer) {
		OverlayView overlayView = this.overlay;
		// The read-only view is rebuilt after each add, so readers see the new layer. invalidate
		// then triggers a redraw.
		overlayView.layers.add(layer);
		overlayView.readOnlyLayers = Collections.unmodifiableList(overlayView.layers);
		overlayView.invalidate();
	}

	@Override public final void setScale(float f) {
		OverlayView overlayView = this.overlay;
		// The value is stored even with no overlay yet, because onMapReady reads
		// overlayView.zIndex when it creates the tile overlay.
		overlayView.zIndex = f;
		if (overlayView.tileOverlay != null) {
			TileOverlay tileOverlay = overlayView.tileOverlay;
			float f1 = overlayView.zIndex;
			tileOverlay.setZIndex(f1);
		}
	}

	@Override public final void redraw() {
		this.overlay.invalidate();
	}

	@Override public final void addSeries(Element series) {
		// Adding the same element twice puts it in the list twice but still leaves a single map
		// object, because drawFeature clears its existing handle. remove takes out only the first
		// occurrence.
		this.features.add(series);
		drawFeature(series);
	}

	@Override public final void removeSeries(Element series) {
		this.features.remove(series);
		clearFeature(series);
	}

	/**
	 * Refreshes the map object an element already has, in place, from the element's current
	 * fields. It does nothing without a map or while the element is undrawn. Of the element types,
	 * only Marker applies a visibility flag, and it uses the element's own visible field.
	 */
	@Override public final void setSeriesVisible(Element series, boolean visible) {
		if(googleMap != null) {
			final Object value = series.handle;
			if(value != null) {
				switch(series.type) {
					case Line: { 
						final LineElement ls = (LineElement)series;
						final Polyline lineValue = (Polyline)value;
						final List<LatLng> points = DisplayUtil.PointConverter.toLatLngList(ls.points);
						lineValue.setPoints(points);
							final float width = ls.width * density;
						lineValue.setWidth(width);
								final float z = ls.zIndex;
						lineValue.setZIndex(z);
									final int col = ls.color;
						lineValue.setColor(col);
						break;
					}
					case Marker: { 
						final MarkerItem ms = (MarkerItem)series;
						final Marker marker = (Marker)value;
						// Coordinates are integers scaled by 6,000,000; for example, 312000000
						// becomes 52.0 degrees.
						final double latd = ms.latitude / 6000000.0d;
						final double longd = ms.longitude / 6000000.0d;
						final LatLng numberPair = new LatLng(latd, longd);
						marker.setPosition(numberPair);
							final boolean vis = ms.visible;
						marker.setVisible(vis);
						break;
					}
					case Polygon: { 
						final PolygonItem ps = (PolygonItem)series;
						final Polygon handle = (Polygon)value;
						final List<LatLng> points = DisplayUtil.PointConverter.toLatLngList(ps.points);
						handle.setPoints(points);
							final float width = ps.strokeWidth * density;
						handle.setStrokeWidth(width);
								final float z = ps.zIndex;
						handle.setZIndex(z);
									final int color = ps.strokeColor;
						handle.setStrokeColor(color);
										final int color2 = ps.fillColor;
						handle.setFillColor(color2);
						break;
					}
					case Circle: { 
						final CircleItem cs = (CircleItem)series;
						final Circle circle = (Circle)value;
						final double latd = cs.latitude / 6000000.0d;
						final double longd = cs.longitude / 6000000.0d;
						final LatLng numberPair = new LatLng(latd, longd);
						circle.setCenter(numberPair);
						// The stored radius is halved before it is passed to the map, so 1000
						// becomes 500 metres.
						final double r = cs.radius / 2.0F;
						circle.setRadius(r);
								final float width = cs.strokeWidth * density;
						circle.setStrokeWidth(width);
									final float z = cs.zIndex;
						circle.setZIndex(z);
										final int color = cs.strokeColor;
						circle.setStrokeColor(color);
											final int color2 = cs.fillColor;
						circle.setFillColor(color2);
						break;
					}
					case Position: { 
						final PositionElement ps = (PositionElement)series;
						final Marker marker = (Marker)value;
						// A Position element keeps its latitude in lowerBound, its longitude in
						// upperBound and its heading in value.
						final double latd = ps.lowerBound / 6000000.0d;
						final double longd = ps.upperBound / 6000000.0d;
						final LatLng numberPair = new LatLng(latd, longd);
						marker.setPosition(numberPair);
							final float rot = (float)ps.value;
						marker.setRotation(rot);
						break;
					}
				}
			}
		}
	}

	//END CALLS FROM FRAGMENT

	private void drawFeature(Element series) {
		// Clearing first makes redrawing an element replace its map object rather than add a
		// second one.
		clearFeature(series);
		// Without a map the feature keeps a null handle and stays in the list until onMapReady draws
		// it.
		if(googleMap != null) {
			switch(series.type) {
				case Position: {
					final PositionElement ps = (PositionElement)series;
					final MarkerOptions options = new MarkerOptions();
					options.icon(BitmapDescriptorFactory.fromResource(com.valrinia.pro.R.drawable.position_marker));
					final double latd = ps.lowerBound / 6000000.0d;
					final double longd = ps.upperBound / 6000000.0d;
					options.position(new LatLng(latd, longd));
					options.rotation((float)ps.value);
					// Alpha is stored in the range 0 to 255; 128 becomes about 0.5.
					options.alpha(ps.alpha / 255.0F);
					// A centred anchor and a flat marker make the icon pivot on the position and
					// rotate with the map's bearing.
					options.anchor(0.5F, 0.5F);
					options.flat(true);
					ps.handle = googleMap.addMarker(options);
					break;
				}
				case Line: { 
					final LineElement ls = (LineElement)series;
					final PolylineOptions options = new PolylineOptions().addAll(DisplayUtil.PointConverter.toLatLngList(ls.points));
					options.width(ls.width * density);
					options.zIndex(ls.zIndex);
					options.color(ls.color);
					ls.handle = googleMap.addPolyline(options);
					break;
				}
				case Polygon: { //Polygon
					final PolygonItem ps = (PolygonItem)series;
					final PolygonOptions options = new PolygonOptions().addAll(DisplayUtil.PointConverter.toLatLngList(ps.points));
					options.strokeWidth(ps.strokeWidth * density);
					options.zIndex(ps.zIndex);
					options.strokeColor(ps.strokeColor);
					options.fillColor(ps.fillColor);
					ps.handle = googleMap.addPolygon(options);
					break;
				}
				case Circle: { //Circle
					final CircleItem cs = (CircleItem)series;
					final CircleOptions options = new CircleOptions();
					final double latd = cs.latitude / 6000000.0d;
					final double longd = cs.longitude / 6000000.0d;
					options.center(new LatLng(latd, longd));
					options.radius(cs.radius / 2.0F);
					options.strokeWidth(cs.strokeWidth * density);
					options.zIndex(cs.zIndex);
					options.strokeColor(cs.strokeColor);
					options.fillColor(cs.fillColor);
					cs.handle = googleMap.addCircle(options);
					break;
				}
				case Marker: { //Marker
					final MarkerItem ms = (MarkerItem)series;
					final MarkerOptions options = new MarkerOptions();
					// The bitmap comes from the label renderer. googleMap is null after
					// destroyMap, so iconCache is never read once it has been released.
					options.icon(BitmapDescriptorFactory.fromBitmap(((BitmapWrapper)iconCache.getLabel(ms)).bitmap));
					final double latd = ms.latitude / 6000000.0d;
					final double longd = ms.longitude / 6000000.0d;
					options.position(new LatLng(latd, longd));
					options.visible(ms.visible);
					ms.handle = googleMap.addMarker(options);
					break;
				}
			}
		}
	}
	/**
	 * Static and idempotent: it removes the map object that matches the element's type, then nulls
	 * the handle, so a second call does nothing.
	 */
	private static void clearFeature(Element series) {
		final Object value = series.handle;
		if(value != null) {
			switch(series.type) {
				case Position: { //Position
					final Marker marker = (Marker)value;
					marker.remove();
					break;
				}
				case Line: {
					final Polyline polyline = (Polyline)value;
					polyline.remove();
					break;
				}
				case Polygon: {
					final Polygon polygon = (Polygon)value;
					polygon.remove();
					break;
				}
				case Circle: { //Circle
					final Circle circle = (Circle)value;
					circle.remove();
					break;
				}
				case Marker: { //Marker
					final Marker marker = (Marker)value;
					marker.remove();
					break;
				}
			}
			// A null handle marks the element as undrawn for drawFeature, setSeriesVisible and
			// onMarkerClick.
			series.handle = null;
		}
	}

	//BEGIN CALL BACKS FROM TOUCH VIEW

	@Override
	public final void onTouch() {
		// The renderer is non-null here because this listener is registered in onMapReady after
		// the renderer is created.
		renderer.scheduleResume();
	}

	@Override
	public final void onSizeChanged2(int width, int height) {
		// A zero width or height, as during a transient layout, is ignored so the renderer keeps
		// its last valid size.
		if(width != 0 && height != 0) {
			CameraAnimator rendererRef = this.renderer;
			rendererRef.width = width;
			rendererRef.height = height;
			rendererRef.applyPendingBounds();
		}
	}

	//END CALL BACKS FROM TOUCH VIEW

}
