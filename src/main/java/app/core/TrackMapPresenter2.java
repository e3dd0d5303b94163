/*
 * Runs a map pane that frames a trap line, draws the recorded track and moves a position marker.
 * restoreState, or a second setItems call, runs initMap, which builds the layers. setLocation and
 * setTrack can come before or after that, and their drawing waits until the layers exist. Position
 * updates come from the track's state observers or from the sensor hub, and registerForUpdates
 * attaches only one of these at a time. Channels 44 and 45 of the track samples feed both the
 * drawn line and the marker as latitude and longitude.
 */
package app.core;

public final class TrackMapPresenter2 extends TwoPaneController implements RecordingSession.Observer, LocationSource.Listener, SeriesData.SamplerListener {
	final AppContext context;
	final PaneListener callbacks;
	boolean followLocation;
	boolean visible;

	OverlayController locationLayer;
	LocationTracker marker;
	ChartHost mapView;
	OverlayController.Listener editorHandler;

	private final ChartStyle settings;
	private SeriesData markerLayer;
	private ColoredTrackLayer overlay;
	private TrapLine location;
	private TrackSession track;
	private TrapEditorPresenter editor;
	private boolean registered;
	private boolean locationInitialized;
	private boolean centerLocked;
	private Trap center;

	public TrackMapPresenter2(AppContext context, TrapEditorPresenter editor, PaneListener callbacks) {
		this.context = context;
		settings = context.createSessionRecorder();
		this.callbacks = callbacks;
		this.editor = editor;
		editor.init(this);
	}

	@Override
	public void pause() {
		// The flag stops listeners being removed twice; both sources are detached because either
		// one may be the one attached.
		if (registered) {
			registered = false;
			context.getSensorHub().removeListener(this);
			if (track != null) {
				track.state.observers.remove(this);
			}
		}
	}

	@Override
	public void destroy() {
		if (markerLayer != null) {
			markerLayer.closed = true;
			markerLayer.channels.clear();
			markerLayer.listener = null;
			markerLayer.release();
			markerLayer = null;
		}
	}

	@Override
	public KeyValueStore saveState() {
		// Only the framing flag is saved; the trap line, track and selected center are not.
		KeyValueStore bundle = context.createEmptyBundleHolder();
		bundle.putBoolean("locationInitialized", locationInitialized);
		return bundle;
	}

	@Override
	public boolean restoreState(KeyValueStore args, KeyValueStore bundle) {
		if (bundle != null) {
			locationInitialized = bundle.getBoolean("locationInitialized", false);
		}
		// With a null bundle the flag keeps its current value.
		initMap();
		return true;
	}

	@Override
	public void resume() {
		registerForUpdates();
	}

	@Override
	public void setItems(ChartHost mapView) {
		// The first view is only stored; a later replacement rebuilds every layer, since the old
		// layers were built on the previous view.
		boolean reset = this.mapView != null;
		this.mapView = mapView;

		if (reset) {
			initMap();
		}
	}

	@Override
	public Action2 getSecondPane() {
		return new Action2() {
			@Override
			public void execute(Object parameter) {
				Number type = (Integer)context.settings.values.get("generalMapType");
				// A missing setting counts as type 0, so the first press selects type 1.
				int i = type == null ? 0 : type.intValue();
				// cycles through the map types 0 -> 1 -> 2 -> 0
				switch (i) {
					case 0: i = 1; break;
					case 1: i = 2; break;
					default: i = 0; break;
				}
				context.settings.setInt(
					"generalMapType",
					i
				);
				callbacks.onPaneClose();
			}
		};
	}

	@Override
	public Action2 getFirstPane() {
		return new CenterAction(this);
	}

	@Override
	public void onReset() {
		// Clearing follow mode stops updateMarker from recentering; CenterAction.run turns it back
		// on.
		followLocation = false;
	}

	private void initMap() {
		// The layer is new each time, so the editor listener and any stored center are applied to
		// it again.
		locationLayer = new OverlayController(mapView, settings, 2, Float.MAX_VALUE, false, true);
		locationLayer.listener = editorHandler;
		if (center != null) {
			locationLayer.select(center, centerLocked);
		}

		overlay = new ColoredTrackLayer(settings, 128);
		mapView.addLayer(overlay);
		mapView.setScale(1);

		// The restored framing flag is kept, so a restored map is not framed again.
		showLocation();
		// Must come after the overlay is added, because setTrack builds the sample loader only
		// when overlay is non-null.
		setTrack(track);

		// The marker is created after framing may have set followLocation; this second
		// centerOnLocation does nothing once framing has succeeded.
		marker = new LocationTracker(mapView, 3, 255);
		centerOnLocation();
	}

	public void setLocation(TrapLine trapLine) {
		location = trapLine;
		// Cleared so the trap line, new or changed, is framed again.
		locationInitialized = false;
		showLocation();
	}

	/** Shows the trap line on the map, framing it unless it is framed already. */
	private void showLocation() {
		if (locationLayer != null) {
			locationLayer.filter = location;
			locationLayer.setCurrentNode(null);
			centerOnLocation();
			// Registration may now succeed, because the sensor-hub branch depends on the trap
			// line's lock state and id.
			registerForUpdates();
		}
	}

	private void registerForUpdates() {
		if (!registered) {
			// A track whose threshold is not Integer.MAX_VALUE is observed; otherwise the hub is
			// used, but only for an unlocked trap line whose id is not valid. If neither applies,
			// registered stays false and a later call retries.
			if (track != null && track.threshold != Integer.MAX_VALUE) {
				registered = true;
				track.state.observers.add(this);
			}
			else {
				if (location != null && !location.trapsLocked && !TrapLine.isValidId(location.id)) {
					context.getSensorHub().addListener(this);
					registered = true;
				}
			}
		}
	}

	@Override
	public void onFix(LocationSource.Fix point) {
		if (registered) {
			// registered stays true after a fix, so registerForUpdates will not reattach the track
			// observer until pause resets the flag.
			if (track != null) {
				track.state.observers.remove(this);
			}
			updateMarker(point.latitude, point.longitude, point.accuracy);
		}
	}

	private void centerOnLocation() {
		if (!locationInitialized && location != null) {
			// 100 m on the earth's surface as an angle in radians
			double delta = 100 / 6.371E06;
			BoundingBox bounds = location.getBounds(
				!Double.isNaN(delta) ? 3.437746770785E08 * delta : Double.NaN
			);
			// A null box falls back to one point: the track's average position first, then the
			// trap line's center.
			if (bounds != null) {
				bounds.normalize();
				mapView.getRenderer().setBounds(bounds, 0);
				locationInitialized = true;
			}
			else {
				double latitude = Double.NaN;
				double longitude = Double.NaN;

				if (track != null) {
					latitude = track.getAverageA();
					longitude = track.getAverageB();
				}
				if (!ScaledCoordinate.isValid(latitude, longitude)) {
					latitude = location.getCenterLatitude();
					longitude = location.getCenterLongitude();
				}
				if (ScaledCoordinate.isValid(latitude, longitude)) {
					mapView.getRenderer().setCenter(latitude, longitude);
					mapView.getRenderer().setZoomLevel(16);
					locationInitialized = true;
				}
				else {
					// With no usable position the zoom is still set, and follow mode makes the
					// next fix center the map; the flag stays false, so later calls try again.
					mapView.getRenderer().setZoomLevel(16);
					followLocation = true;
				}
			}
		}
	}

	public void setTrack(TrackSession trackSession) {
		// When the track changes while a source is attached, pause detaches the old source, and
		// the new track then picks its own source, which may be the sensor hub.
		if (registered && track != trackSession) {
			pause();
			track = trackSession;
			registerForUpdates();
		}
		track = trackSession;
		// The old loader is closed and its listener cleared, so its samples no longer reach
		// onDataChanged.
		if (markerLayer != null) {
			markerLayer.closed = true;
			markerLayer.channels.clear();
			markerLayer.listener = null;
			markerLayer.release();
			markerLayer = null;
		}
		if (overlay != null) {
			// The drawn line is cleared and redrawn even when the new track is null.
			overlay.setInput(null, null, null, 2.147483647E09, 2.147483647E09, false);
			mapView.redraw();
			if (track != null) {
				// Only channels 44 and 45 are requested, the two that onDataChanged hands to the
				// overlay.
				markerLayer = new SeriesData(this, track.threshold, Integer.MAX_VALUE, false, true);
				markerLayer.configure(20, false);
				markerLayer.addChannel(44);
				markerLayer.addChannel(45);
				markerLayer.configure(20, 0.2, 2, 3.0);
				markerLayer.load(track, Double.NaN, 10240);
			}
		}
	}

	public void showCenter(Trap center, boolean locked, boolean scale) {
		// Stored so initMap can select it again on a rebuilt layer.
		this.center = center;
		centerLocked = locked;
		if (locationLayer != null) {
			locationLayer.select(this.center, locked);
			if (!scale) {
				mapView.getRenderer().panTo(this.center.centerLatitude, this.center.centerLongitude);
			}
			else {
				mapView.getRenderer().setCenter(this.center.centerLatitude, this.center.centerLongitude);
			}
		}
	}

	public void clearCenter(Trap center) {
		this.center = null;
		centerLocked = false;
		if (locationLayer != null) {
			// Deselects the trap passed in, which may differ from the stored center just cleared.
			locationLayer.deselect(center);
		}
	}

	private void updateMarker(double latitude, double longitude, double accuracy) {
		if (marker != null) {
			// The first marker update makes CenterAction visible and notifies the pane host.
			visible = true;
			callbacks.onPaneOpen();

			marker.latitude = latitude;
			marker.longitude = longitude;
			marker.heading = accuracy;
			marker.updateMarker();
			if (followLocation) {
				mapView.getRenderer().setCenter(latitude, longitude);
			}
		}
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onTrimMemory() {
		// track is dereferenced without a null check, so it must be set here; the sample bucket at
		// its threshold supplies the position.
		if (track.threshold != Integer.MAX_VALUE) {
			ValueCache buffer = track.sampleTable.getBucket(track.threshold);
			if (buffer != null) {
				updateMarker(
					buffer.getDouble(44),
					buffer.getDouble(45),
					buffer.getInt(6)
				);
			}
		}
	}

	@Override
	public void onMapClicked() {
		// locationLayer is used without a null check, so initMap must have run.
		OverlayController layer = locationLayer;
		layer.setCurrentNode(null);
		if (layer.listener != null) {
			layer.listener.onClear();
		}
	}

	@Override
	public void onMarkerClicked(MarkerItem item) {
		locationLayer.onItemClicked(item);
	}

	@Override
	public void onMapChanged() {
		locationLayer.updateMapPosition();
		marker.updateMarker();
		// The editor view is refreshed only while the editor is in the position state.
		if (editor.state == TrapEditorPresenter.EditorState.TrapEditorPosition) {
			editor.view.refresh();
		}
	}

	@Override
	public void onDataChanged() {
		// Both are needed: the overlay exists after initMap, and the loader exists after setTrack
		// with a non-null track.
		if (overlay != null && markerLayer != null) {
			DataSeries latitudes = markerLayer.channels.get(44);
			DataSeries longitudes = markerLayer.channels.get(45);
			if (latitudes != null && longitudes != null) {
				overlay.setInput(latitudes, longitudes, null, 2.147483647E09, 2.147483647E09, false);
				mapView.redraw();
			}
		}
	}

	private static final class CenterAction extends Action2 implements Runnable {
		private TrackMapPresenter2 presenter;

		CenterAction(TrackMapPresenter2 presenter) {
			this.presenter = presenter;
		}

		@Override
		public boolean isVisible() {
			return presenter.visible;
		}

		@Override
		public void execute(Object parameter) {
			// Uses the marker's last coordinates; isVisible keeps the action hidden until
			// updateMarker has set them.
			presenter.mapView.getRenderer().animateTo(
				presenter.marker.latitude,
				presenter.marker.longitude,
				this
			);
		}

		// called once the map has moved to the marker; from then on the map follows the location
		@Override
		public void run() {
			presenter.followLocation = true;
		}
	}
}
