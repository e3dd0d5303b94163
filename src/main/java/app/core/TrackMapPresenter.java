/*
 * Keeps a map view in step with a chart's sessions: it asks each session's plot layer for position
 * and overlay channels, then reads those series to place a center marker, a cursor marker, two
 * colored track layers and grid labels. The primary session drives the map center, the center
 * marker, the altitudeChart layer and the grid labels, while the active overlay session drives the
 * cursor marker and speedChart. resume registers the presenter as a listener and refreshes
 * everything, pause unregisters it, and session or player events rerun only the updates they
 * affect. Layer redraws go through one delayed RedrawTask posted on the task executor.
 */
package app.core;

/**
 * Controller logic for the map
 */
public final class TrackMapPresenter extends TwoPaneController implements Chart.SessionListener, TrapLineSelector.TrapLineListener {
   final AppContext mapContext;
   final TwoPaneController.PaneListener callback;
   private final ChartStyle resources;
   /**
    * Runs the delayed RedrawTask; every post in this class is preceded by removeCallbacks of the
    * same task, so repeated updates restart the delay instead of stacking redraws.
    */
   private final TaskExecutor handler;
   private final RedrawTask redrawTask;
   ChartHost mapView;
   private OverlayController infoOverlay;
   private LocationTracker centerMarker;
   private GridLabels trackOverlay;
   private ColoredTrackLayer altitudeChart;
   private LocationTracker cursorMarker;
   private ColoredTrackLayer speedChart;
   /**
    * Scratch cache shared by updateCenterMarker and updateCursorMarker; each clears it before
    * filling it, so values read for one session never carry into the other.
    */
   private ValueCache seriesData;
   private Chart trackSession;
   /**
    * Fixed at construction and passed to ChannelVisibility.isCompatible when deciding whether the
    * chart channel may color speedChart.
    */
   private boolean isReadOnly;

   public TrackMapPresenter(AppContext appContext, ViewContainer config, TwoPaneController.PaneListener callback) {
      super();
      this.mapContext = appContext;
      this.callback = callback;
      this.resources = appContext.createSessionRecorder();
      this.seriesData = new ValueCache();
      this.handler = appContext.getFileHelper().createTask();
      // The byte argument only selects the delegating constructor and is not stored.
      this.redrawTask = new RedrawTask((byte) 0);
      this.trackSession = config.getGaugeState();
      // True when the config's message bus is active or the config is interactive.
      this.isReadOnly = config.getMessageBus().isActive() || config.isInteractive();
   }

   @Override
   public final void setItems(ChartHost mapView) {
      // Read before the assignment, so only a replacement view gets overlays rebuilt and data
      // refreshed here; the first view only gets its zoom level, and its overlays come from
      // restoreState.
      boolean wasSet = this.mapView != null;
      this.mapView = mapView;
      if (wasSet) {
         // The overlays are built against a given view, so a new view needs new ones before the
         // updates below draw into them.
         createOverlays();
         updateSeriesMarkers();
         updateCenterMarker();
         updateCharts();
         updateCursorMarker();
         updateSpeedChart();
         refreshLayers();
      } else {
         // Initial zoom level
         this.mapView.getRenderer().setZoomLevel(16.0f);
      }
   }

   @Override
   public final Action2 getSecondPane() {
      TrackMapPresenter presenter = this;
      return new Action2() {
         @Override
         public final void execute(Object arg) {
            // Cycles the stored map type 0 to 1, 1 to 2, and any other value to 0; a missing
            // setting counts as 0, so it becomes 1.
            Integer mapType = (Integer) presenter.mapContext.settings.values.get("generalMapType");
            int mapType2;
            switch (mapType == null ? 0 : mapType.intValue()) {
               case 0:
                  mapType2 = 1;
                  break;
               case 1:
                  mapType2 = 2;
                  break;
               default:
                  mapType2 = 0;
                  break;
            }
            presenter.mapContext.settings.setInt("generalMapType", mapType2);
            // The pane listener is told only after the new type is stored.
            presenter.callback.onPaneClose();
         }
      };
   }

   @Override
   public final Action2 getFirstPane() {
      TrackMapPresenter presenter = this;
      // A hidden action whose execute does nothing.
      return new Action2() {
         @Override
         public final void execute(Object arg) {
         }

         @Override
         public final boolean isVisible() {
            return false;
         }
      };
   }

   @Override
   public final KeyValueStore saveState() {
      // No state is kept; the bundle returned is always empty.
      return this.mapContext.createEmptyBundleHolder();
   }

   @Override
   public final void resume() {
      // Register for changes and refresh data
      this.trackSession.listeners.add(this);
      // Listens to both the chart and its trap-line selector; pause removes exactly these two
      // registrations.
      this.trackSession.feed.selector.listeners.add(this);
      // Everything is refreshed because events sent while paused never reached this presenter.
      updateSeriesMarkers();
      updateCenterMarker();
      updateCharts();
      updateCursorMarker();
      updateSpeedChart();
      refreshLayers();
   }

   @Override
   public final void pause() {
      // Drops a pending redraw first so none runs after the presenter stops listening.
      this.handler.removeCallbacks(this.redrawTask);
      this.trackSession.listeners.remove(this);
      this.trackSession.feed.selector.listeners.remove(this);
   }

   @Override
   public final void destroy() {
   }

   @Override
   public final boolean restoreState(KeyValueStore oldState, KeyValueStore newState) {
      // Builds fresh overlays on the current mapView, which must already be set; neither bundle is
      // read.
      this.createOverlays();
      return true;
   }

   // Helper methods

   private void createOverlays() {
      this.cursorMarker = new LocationTracker(this.mapView, 3.0f, 82);
      this.centerMarker = new LocationTracker(this.mapView, 4.0f, 255);
      this.altitudeChart = new ColoredTrackLayer(this.resources, 192);
      this.speedChart = new ColoredTrackLayer(this.resources, 92);
      this.mapView.addLayer(this.speedChart);
      this.mapView.addLayer(this.altitudeChart);
      this.mapView.setScale(2.0f);
      this.infoOverlay = new OverlayController(this.mapView, this.resources, 0.0f, 1.0f, true, false);
      this.trackOverlay = new GridLabels(this.mapView, this.resources);

      // The info overlay starts filtered to the selector's current trap line with no node
      // selected, the same state onTrapLineError sets.
      TrapLine trapLine = this.trackSession.feed.selector.trapLine;
      this.infoOverlay.filter = trapLine;
      this.infoOverlay.setCurrentNode((Trap) null);
   }

   private void updateSeriesMarkers() {
      if (this.trackSession != null) {
         SessionState primary = this.trackSession.sessionState;

         // Setup items in the primary group
         if (primary != null) {
            int deviceId = primary.feed.threshold;
            DeviceChannel mapChannels = this.trackSession.mapChannel;
            DeviceChannel speedChannels = this.trackSession.chartChannel;
            // Existing tiles and pending loads are cleared before re-requesting, so channels
            // chosen earlier are not kept once the selection changes.
            primary.plotLayer.tiles.clear();
            primary.plotLayer.loader.pendingKeys.clear();

            // Add the cursor series (latitude 44, longitude 45, course 6)
            primary.plotLayer.setTileValue(deviceId, Integer.MAX_VALUE, 44, false);
            primary.plotLayer.setTileValue(deviceId, Integer.MAX_VALUE, 45, false);
            primary.plotLayer.setTileValue(deviceId, Integer.MAX_VALUE, 6, false);

            // Add the overlay series, if any
            if (mapChannels != null && mapChannels.channelId != 0) {
               // Every request uses Integer.MAX_VALUE as its second key, the same key getTile
               // reads back in the update methods.
               primary.plotLayer.setTileValue(deviceId, Integer.MAX_VALUE, mapChannels.channelId, true);
            }
            // chartChannel colors altitudeChart, while mapChannel above feeds the grid labels; a
            // channel id of 0 is skipped like a null channel.
            if (speedChannels != null && speedChannels.channelId != 0) {
               primary.plotLayer.setTileValue(deviceId, Integer.MAX_VALUE, speedChannels.channelId, true);
            }
         }

         // Setup items in the secondary group
         SessionState secondary = this.trackSession.activeOverlay != null ? this.trackSession
               .activeOverlay.getSession() : null;
         // The overlay session only gets the position series and chartChannel, which colors
         // speedChart; mapChannel is not requested for it.
         if (secondary != null) {
            int deviceId = secondary.feed.threshold;
            DeviceChannel speedChannels = this.trackSession.chartChannel;
            secondary.plotLayer.tiles.clear();
            secondary.plotLayer.loader.pendingKeys.clear();

            // Add the cursor series (latitude 44, longitude 45, course 6)
            secondary.plotLayer.setTileValue(deviceId, Integer.MAX_VALUE, 44, false);
            secondary.plotLayer.setTileValue(deviceId, Integer.MAX_VALUE, 45, false);
            secondary.plotLayer.setTileValue(deviceId, Integer.MAX_VALUE, 6, false);

            // Add our speed series, if we have one
            if (speedChannels != null && speedChannels.channelId != 0) {
               secondary.plotLayer.setTileValue(deviceId, Integer.MAX_VALUE, speedChannels.channelId, true);
            }
         } else {
            // With no overlay session these calls hide speedChart and clear the cursor marker.
            this.updateSpeedChart();
            this.updateCursorMarker();
         }
      }
   }

   private void updateCenterMarker() {
      // Does nothing until createOverlays has built the marker.
      if (this.centerMarker != null) {
         SessionState primary = this.trackSession.sessionState;
         if (primary != null) {
            int deviceId = primary.feed.threshold;
            // The single tile requested in updateSeriesMarkers holds every channel of this device.
            SeriesData seriesData = primary.plotLayer.getTile(deviceId, Integer.MAX_VALUE);

            // Fetch the position values from the viewer
            double latitude;
            double longitude;
            double bearing;
            if (seriesData != null) {
               // Bulk query the values we need
               this.seriesData.clear();
               // Cleared first because the cache is shared with updateCursorMarker.
               ValueCache cache = this.seriesData;
               // The chart position is converted into this session's scale by adjustValue before
               // lookup, as updateCursorMarker does for the overlay session.
               double queryTime = primary.adjustValue(this.trackSession.position);
               // Without a time series nothing is added and the reads below come from the emptied
               // cache.
               if (seriesData.timeSeries != null) {
                  cache.addValues(seriesData.subDeviceId, seriesData.channels.values(), seriesData.timeSeries, queryTime, true);
               }

               // Look for position data
               latitude = cache.getDouble(44);
               longitude = cache.getDouble(45);
               bearing = cache.getDouble(6);
            } else {
               // No data source
               latitude = Double.NaN;
               longitude = Double.NaN;
               bearing = Double.NaN;
            }

            // If we have a valid position, update the marker
            if (ScaledCoordinate.isValid(latitude, longitude)) {
               // Update the overlay
               this.mapView.getRenderer().setCenter(latitude, longitude);
               // Only the primary position recenters the map; the cursor marker never moves the
               // view.
               this.centerMarker.latitude = latitude;
               this.centerMarker.longitude = longitude;
               this.centerMarker.heading = bearing;
               this.centerMarker.updateMarker();
            } else {
               // Clear marker
               this.centerMarker.latitude = Double.NaN;
               // Positions that fail ScaledCoordinate.isValid clear the marker rather than leaving
               // it at its last place.
               this.centerMarker.longitude = Double.NaN;
               this.centerMarker.heading = Double.NaN;
               this.centerMarker.updateMarker();
            }
         }
      }
   }

   private void updateCursorMarker() {
      if (this.cursorMarker != null) {
         SessionState secondary;
         if (this.trackSession.activeOverlay != null) {
            secondary = this.trackSession.activeOverlay.getSession();
         } else {
            secondary = null;
         }
         // The cursor follows the overlay session only while that session is visible; otherwise
         // the final branch clears it.
         if (secondary != null && secondary.visible) {
            int deviceId = secondary.feed.threshold;
            SeriesData seriesData = secondary.plotLayer.getTile(deviceId, Integer.MAX_VALUE);

            // Fetch the position values from the viewer
            double latitude;
            double longitude;
            double bearing;
            if (seriesData != null) {
               // Bulk query the values we need
               this.seriesData.clear();
               ValueCache cache = this.seriesData;
               // Uses the overlay session's adjustValue on the shared chart position.
               double queryTime = secondary.adjustValue(this.trackSession.position);
               if (seriesData.timeSeries != null) {
                  cache.addValues(seriesData.subDeviceId, seriesData.channels.values(), seriesData.timeSeries, queryTime, true);
               }

               // Look for position data
               latitude = cache.getDouble(44);
               longitude = cache.getDouble(45);
               bearing = cache.getDouble(6);
            } else {
               // No data source
               latitude = Double.NaN;
               longitude = Double.NaN;
               bearing = Double.NaN;
            }

            // If we have a valid position, update the marker
            if (ScaledCoordinate.isValid(latitude, longitude)) {
               // Update the overlay
               this.cursorMarker.latitude = latitude;
               this.cursorMarker.longitude = longitude;
               this.cursorMarker.heading = bearing;
               this.cursorMarker.updateMarker();
            } else {
               // Clear marker
               this.cursorMarker.latitude = Double.NaN;
               this.cursorMarker.longitude = Double.NaN;
               this.cursorMarker.heading = Double.NaN;
               this.cursorMarker.updateMarker();
            }
         } else {
            // Hide it
            this.cursorMarker.latitude = Double.NaN;
            this.cursorMarker.longitude = Double.NaN;
            this.cursorMarker.heading = Integer.MAX_VALUE;
            this.cursorMarker.updateMarker();
         }
      }
   }

   private void updateCharts() {
      SessionState primary = this.trackSession.sessionState;
      if (primary != null) {
         int deviceId = primary.feed.threshold;

         // Find our altitude chart
         if (this.altitudeChart != null) {
            // Fetch the value from each axis
            DeviceChannel chartChannel = this.trackSession.chartChannel;
            // Color series and range stay null and NaN when no chart channel is selected; the
            // track is still drawn from latitude and longitude alone.
            DataSeries colorSeries = null;
            double maximum = Double.NaN;
            double minimum = Double.NaN;
            if (chartChannel != null && chartChannel.channelId != 0) {
               SeriesData chartData = primary.plotLayer.getTile(deviceId, Integer.MAX_VALUE);
               if (chartData != null)
                  colorSeries = chartData.channels.get(chartChannel.channelId);
               maximum = primary.plotLayer.getMaxValue(deviceId, Integer.MAX_VALUE, chartChannel.channelId);
               minimum = primary.plotLayer.getMinValue(deviceId, Integer.MAX_VALUE, chartChannel.channelId);
            }
            SeriesData trackData = primary.plotLayer.getTile(deviceId, Integer.MAX_VALUE);
            DataSeries latitudeSeries = trackData != null ? trackData.channels
                  .get(44) : null;
            SeriesData trackData2 = primary.plotLayer.getTile(deviceId, Integer.MAX_VALUE);
            DataSeries longitudeSeries = trackData2 != null ? trackData2.channels
                  .get(45) : null;

            // Both position series are required; otherwise setInput is not called, the layer keeps
            // its earlier input and no redraw is scheduled.
            if (latitudeSeries != null && longitudeSeries != null) {
               this.altitudeChart.setInput(latitudeSeries, longitudeSeries, colorSeries, minimum, maximum, true);

               // Attach a delayed redraw task
               this.handler.removeCallbacks(this.redrawTask);
               this.handler.postDelayed(this.redrawTask, 100);
            }
         }

         // Update the grid labels
         if (this.trackOverlay != null) {
            // The grid labels use the map channel, not the chart channel.
            DeviceChannel speedChannels = this.trackSession.mapChannel;
            if (speedChannels != null && speedChannels.channelId != 0) {
               SeriesData timeData = primary.plotLayer.getTile(deviceId, Integer.MAX_VALUE);
               DataSeries timeSeries = timeData != null ? timeData.timeSeries : null;
               SeriesData speedData = primary.plotLayer.getTile(deviceId, Integer.MAX_VALUE);
               DataSeries speedSeries = speedData != null ? speedData.channels
                     .get(speedChannels.channelId) : null;
               SeriesData trackData = primary.plotLayer.getTile(deviceId, Integer.MAX_VALUE);
               DataSeries latitudeSeries = trackData != null ? trackData.channels
                     .get(44) : null;
               SeriesData trackData2 = primary.plotLayer.getTile(deviceId, Integer.MAX_VALUE);
               DataSeries longitudeSeries = trackData2 != null ? trackData2.channels
                     .get(45) : null;

               // All four series are needed to rebuild labels; if any is missing the labels are
               // removed and the list emptied rather than left from an earlier input.
               if (latitudeSeries != null && longitudeSeries != null && speedSeries != null && timeSeries != null) {
                  // Fetch the range of values on the axis
                  double range = primary.plotLayer.getMaxValue(deviceId, Integer.MAX_VALUE, speedChannels.channelId);
                  double min = primary.plotLayer.getMinValue(deviceId, Integer.MAX_VALUE, speedChannels.channelId);

                  // Register that as our data source
                  this.trackOverlay.rebuild(timeSeries, speedSeries, latitudeSeries, longitudeSeries, min, range);
               } else {
                  // Unregister the input
                  GridLabels grid = this.trackOverlay;
                  grid.removeLabels();
                  grid.labels.clear();
               }
            } else {
               // With no map channel selected the labels are cleared the same way.
               GridLabels grid = this.trackOverlay;
               grid.removeLabels();
               grid.labels.clear();
            }
         }
      }
   }

   private void updateSpeedChart() {
      if (this.speedChart != null) {
         SessionState secondary;
         if (this.trackSession.activeOverlay != null) {
            secondary = this.trackSession.activeOverlay.getSession();
         } else {
            secondary = null;
         }
         if (secondary != null && secondary.visible) {
            int deviceId = secondary.feed.threshold;

            // Fetch the value from each axis
            DeviceChannel speedChannels = this.trackSession.chartChannel;
            DataSeries speedSeries = null;
            double maximum = Double.NaN;
            double minimum = Double.NaN;
            // The chart channel colors speedChart only when ChannelVisibility.isCompatible accepts
            // it for the read-only flag and whether a secondary session exists; otherwise setInput
            // gets a null color series and NaN range.
            if (speedChannels != null && speedChannels.channelId != 0
                  && ChannelVisibility.isCompatible(speedChannels.channelId, this.isReadOnly, true, this.trackSession.hasSecondary())) {
               SeriesData speedData = secondary.plotLayer.getTile(deviceId, Integer.MAX_VALUE);
               if (speedData != null)
                  speedSeries = speedData.channels.get(speedChannels.channelId);
               maximum = secondary.plotLayer.getMaxValue(deviceId, Integer.MAX_VALUE, speedChannels.channelId);
               minimum = secondary.plotLayer.getMinValue(deviceId, Integer.MAX_VALUE, speedChannels.channelId);
            }
            SeriesData trackData = secondary.plotLayer.getTile(deviceId, Integer.MAX_VALUE);
            DataSeries latitudeSeries = trackData != null ? trackData.channels
                  .get(44) : null;
            SeriesData trackData2 = secondary.plotLayer.getTile(deviceId, Integer.MAX_VALUE);
            DataSeries longitudeSeries = trackData2 != null ? trackData2.channels
                  .get(45) : null;

            if (latitudeSeries != null && longitudeSeries != null) {
               // Make the chart visible
               this.speedChart.visible = true;
               this.speedChart.setInput(latitudeSeries, longitudeSeries, speedSeries, minimum, maximum, true);

               // Attach a delayed redraw task
               this.handler.removeCallbacks(this.redrawTask);
               this.handler.postDelayed(this.redrawTask, 100);
            }
         } else if (this.speedChart.visible) {
            // Hide the series
            this.speedChart.visible = false;
            // Only a change from visible to hidden schedules a redraw; an already hidden layer is
            // left alone.
            this.handler.removeCallbacks(this.redrawTask);
            this.handler.postDelayed(this.redrawTask, 100);
         }
      }
   }

   /**
    * Asks every session in trackSession.layers to load its plot layer at the current level, after
    * the tile requests above have changed.
    */
   private void refreshLayers() {
      if (this.trackSession != null) {
         for (SessionState group : this.trackSession.layers) {
            group.plotLayer.loadCurrentLevel();
         }
      }
   }

   @Override
   public final void onTrapLineError(TrapLine trapLine, Throwable e) {
      // Rebinds the info overlay to the reported trap line and clears its node, as createOverlays
      // does.
      OverlayController overlay = this.infoOverlay;
      overlay.filter = trapLine;
      overlay.setCurrentNode((Trap) null);
   }

   @Override
   public final void onTrapSelected(Trap trap) {
      // Any selection clears the shown node; the selected trap itself is not used.
      this.infoOverlay.setCurrentNode(null);
   }

   @Override
   public final void onSessionEvent(Chart.SessionNotification event, SessionState group) {
      // Only Map and All notifications matter; groups are matched by identity, so one event
      // updates both sides when the primary and overlay sessions are the same object.
      if (this.trackSession != null
            && (event == Chart.SessionNotification.Map || event == Chart.SessionNotification.All)) {
         if (group == this.trackSession.sessionState) {
            this.updateCenterMarker();
            this.updateCharts();
         }
         if (this.trackSession.activeOverlay != null && group == this.trackSession.activeOverlay.getSession()) {
            this.updateCursorMarker();
            this.updateSpeedChart();
         }
      }
   }

   @Override
   public final void onPlayerEvent(Chart.SessionEvent event) {
      // Events not listed below leave the map unchanged.
      switch (event) {
         // Every tile in every session is flagged invalid before refreshLayers runs, then both
         // markers are placed again.
         case ComparisonAlign:
            if (this.trackSession != null) {
               for (SessionState group : this.trackSession.layers) {
                  for (SeriesData tile : group.plotLayer.tiles.values()) {
                     tile.invalid = true;
                  }
               }
            }
            this.refreshLayers();
            this.updateCursorMarker();
            this.updateCenterMarker();
            break;

         // Axis or structure changes redo the channel requests as well as both markers;
         // updateCharts is not called here.
         case AxisX:
         case StructureAndAxisX:
         case Structure:
            this.updateSeriesMarkers();
            this.updateCenterMarker();
            this.updateCursorMarker();
            this.refreshLayers();
            break;

         // Channel changes only re-request series and reload the layers.
         case GraphChannels:
            this.updateSeriesMarkers();
            this.refreshLayers();
            break;

         // Moving the position reloads layers and repositions both markers; series requests and
         // charts are untouched.
         case GraphMoving:
         case VideoMoving:
            this.refreshLayers();
            this.updateCursorMarker();
            this.updateCenterMarker();
            break;
      }
   }

   @Override
   public final void onMapClicked() {
      OverlayController overlay = this.infoOverlay;
      // A map click clears the selected node and dismisses any open popup.
      overlay.setCurrentNode(null);
      if (overlay.popup != null) {
         overlay.popup.dismiss();
      }
   }

   @Override
   public final void onMarkerClicked(MarkerItem item) {
      this.infoOverlay.onItemClicked(item);
   }

   @Override
   public final void onMapChanged() {
      // Requires createOverlays to have run; repositions both markers and the info overlay for the
      // new map state.
      this.cursorMarker.updateMarker();
      this.centerMarker.updateMarker();
      this.infoOverlay.updateMapPosition();
   }

   /**
    * Posted with a delay on the task executor; redraws whatever view is set when it runs, and does
    * nothing if none is set.
    */
   final class RedrawTask implements Runnable {
      private TrackMapPresenter presenter = TrackMapPresenter.this;

      private RedrawTask() {
      }

      RedrawTask(byte marker) {
         this();
      }

      @Override
      public final void run() {
         if (this.presenter.mapView != null) {
            this.presenter.mapView.redraw();
         }
      }
   }
}
