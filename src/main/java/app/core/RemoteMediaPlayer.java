package app.core;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

/** A remote media player. */
public final class RemoteMediaPlayer implements Reply,
      CameraControl.DeviceListener, Task.Completion {

   /** The executor handling the loading of the remote video source. */
   private final Scheduler executor;
   /** Connection status phase of the media source. */
   boolean loading;
   /** Whether the player is muted. */
   private boolean muted;
   /** Current type of stream (e.g. main or secondary). */
   private Reply.State streamType;
   /** Track list provider. */
   private final RemoteConfig trackTable;
   /** Listener interested in events from this media player. */
   private Reply.ReplyListener listener;

   /** The remote host controller. */
   final ResourceHub host;
   /** The current connection to a camera remote control. */
   final CameraControl connection;
   /** The address of the remote server. */
   final String address;
   /** The current video server hosting media for the player. */
   VideoServer currentSession;
   /** <code>true</code> if a process of fetching the tracks from remote is in
       progress. */
   boolean fetchingTracks;
   /** <code>true</code> if a remote stream is being rendered. */
   boolean rendering;

   /** The remaining time of the video stream. */
   private long remainingTime;
   /** The previous value of current full duration, for normalization. */
   private long previousDuration;
   /** The full duration of the video stream. */
   private long duration;
   /** The timestamp estimated for the current video position in milliseconds. */
   private long positionMs;
   /** The time of position query, to correlate with position timestamp. */
   private long positionNanos;
   /** Internal camera state. */
   private int state;
   /** Whether the internal state has been ready. */
   private boolean ready;
   /** Whether the internal state indicates a low-latency mode. */
   private boolean lowLatency;
   /** Given calendar for calculating video position estimations. */
   private final GregorianCalendar calendar;

   /**
    * Creates a remote media player instance.
    *
    * @param hub  the remote host controller
    * @param connection  the current connection to a camera
    * @param serverAddress  the address of the remote server
    * @param tracks  the remote data streams supported by this player
    */
   public RemoteMediaPlayer(ResourceHub hub, CameraControl connection,
         String serverAddress, RemoteConfig tracks) {
      host = hub;
      this.connection = connection;
      trackTable = tracks;
      address = serverAddress;
      // The listener is set before any settings are registered. Secondary keys 6, 8, 10, 13, 33,
      // 35 and 44 are read in applyIntProperty, and string key 40 in applyTimestamp.
      connection.setListener(this);
      connection.setMainSetting(2, CameraControl.FieldType.Integer);
      connection.setMainSetting(3, CameraControl.FieldType.Integer);
      connection.setMainSetting(57, CameraControl.FieldType.Integer);
      connection.setMainSetting(68, CameraControl.FieldType.Integer);
      connection.setSecondarySetting(6, CameraControl.FieldType.Integer);
      connection.setSecondarySetting(8, CameraControl.FieldType.Integer);
      connection.setSecondarySetting(10, CameraControl.FieldType.Integer);
      connection.setSecondarySetting(13, CameraControl.FieldType.Integer);
      connection.setSecondarySetting(33, CameraControl.FieldType.Integer);
      connection.setSecondarySetting(35, CameraControl.FieldType.Integer);
      connection.setSecondarySetting(44, CameraControl.FieldType.Integer);
      connection.setSecondarySetting(40, CameraControl.FieldType.String);
      streamType = Reply.State.BUSY;
      // Long.MAX_VALUE means "not reported yet". With duration MAX and previousDuration 0,
      // getRate gives MAX - MAX = 0.
      remainingTime = Long.MAX_VALUE;
      duration = Long.MAX_VALUE;
      executor = host.registry;
      calendar = new GregorianCalendar();
      // getOffset returns Long.MAX_VALUE until applyTimestamp has stored both values.
      positionMs = Long.MAX_VALUE;
      positionNanos = Long.MAX_VALUE;
      // A nonzero start state makes isDone true and isPrepared false until key 33 arrives.
      state = 2;
   }

   @Override
   public final String getMacAddress() {
      return connection.getMacAddress();
   }

   @Override
   public final String getWifiName() {
      return connection.getDeviceModel();
   }

   @Override
   public final String getModelName() {
      return connection.getSerialNumber();
   }

   @Override
   public final void setListener(Reply.ReplyListener playerListener) {
      listener = playerListener;
   }

   @Override
   public final FileHierarchy getHierarchy(String code) {
      RemoteConfig config = trackTable;
      // Options are rebuilt lazily, only after updateTrackValue changed a value. The flag is
      // cleared before rebuilding.
      if (config.dirty) {
         config.dirty = false;
         // Recompute the options of each track, leaving out those excluded
         // by the first filter whose conditions all hold
         for (StreamSettings track : config.optionGroupsById.values()) {
            // Only the first filter whose conditions all hold is used. A filter with no conditions
            // always matches.
            List<IdTracker> filters = config.filtersBySettingId.get(track.kind);
            Set<Integer> excluded = null;
            if (filters != null) {
               for (IdTracker filter : filters) {
                  boolean matches = true;
                  for (IdTracker.Span condition : filter.ranges) {
                     StreamSettings other = config.optionGroupsById.get(condition.end);
                     // A condition fails if its track is unset (MAX_VALUE) or holds another value.
                     // A condition naming an unknown track id counts as met.
                     if (other != null && (other.selectedKey == Integer.MAX_VALUE
                           || other.selectedKey != condition.start)) {
                        matches = false;
                        break;
                     }
                  }
                  if (matches) {
                     excluded = filter.seenIds;
                     break;
                  }
               }
            }
            // Both option collections are rebuilt together. If no filter matched, every option
            // stays available.
            track.ranked.clear();
            track.byKey.clear();
            for (VersionedFeature option : track.candidates) {
               if (excluded != null && excluded.contains(option.numericId)) {
                  continue;
               }
               track.ranked.add(option);
               track.byKey.put(option.numericId, option);
            }
         }
      }
      return config.optionGroupsByName.get(code);
   }

   @Override
   public final void select(Identifiable track) {
      VersionedFeature option = (VersionedFeature) track;
      // The option's majorVersion is used as the setting key and its numericId as the value.
      connection.queueSetting(option.majorVersion, option.numericId);
   }

   @Override
   public final void close() {
      connection.close();
      if (currentSession != null) {
         currentSession.close();
         currentSession = null;
      }
   }

   @Override
   public final Task<Boolean> resetPlayback() {
      return connection.sleep();
   }

   @Override
   public final boolean isActive() {
      return muted;
   }

   @Override
   public final boolean isPrepared() {
      // Idle when muted, or when low latency and ready are both off and state is 0.
      return muted || (!lowLatency && !ready && state == 0);
   }

   @Override
   public final Task<Boolean> stop(boolean smOn, boolean rOn) {
      Task<Boolean> result;

      // The connection is called only when the requested state differs. Otherwise an
      // already-finished task with TRUE is returned.
      if (muted != smOn) {
         result = connection.takePhoto(smOn, rOn);
      } else {
         result = new Task<>(executor);
         result.result = Boolean.TRUE;
         result.completed = true;
      }

      return result;
   }

   @Override
   public final Reply.State getState() {
      return streamType;
   }

   @Override
   public final Task<Boolean> pause(boolean on) {
      Task<Boolean> result;

      // For NR streams no switch is sent, and success is reported at once.
      if (streamType != Reply.State.NR) {
         result = connection.setSubMode(on);
      } else {
         result = new Task<>(executor);
         result.result = Boolean.TRUE;
         result.completed = true;
      }

      return result;
   }

   @Override
   public final double getRate() {
      // Growth of the duration since key 35 is taken off the remaining time. Example: remaining
      // 100, previous duration 500, duration 503 gives 97. Smaller growth returns remainingTime
      // clamped at 0.
      return duration - previousDuration >= 2
            ? (remainingTime - (duration - previousDuration))
            : (remainingTime > 0 ? remainingTime : 0d);
   }

   @Override
   public final double getProgress() {
      return duration;
   }

   @Override
   public final boolean isDone() {
      return state != 0;
   }

   @Override
   public final long getOffset() {
      // Extrapolates from the last timestamp. Example: 2.5 s later the nanoTime difference is
      // 2_500_000_000, which adds 2500 ms.
      return positionNanos != Long.MAX_VALUE && positionMs != Long.MAX_VALUE
            ? positionMs + ((System.nanoTime() - positionNanos) / 1_000_000L)
            : Long.MAX_VALUE;
   }

   @Override
   public final Task<Boolean> whenReady() {
      Task<Boolean> result;

      // An existing session is reused; no second server is created.
      if (currentSession != null) {
         result = new Task<>(executor);
         result.result = Boolean.TRUE;
         result.completed = true;
      } else {
         AbstractTask<Boolean> start = new AbstractTask<Boolean>() {

            @Override
            public final void execute() {
               // loading becomes true when the executor runs the task, not when connect() is
               // called.
               loading = true;
               if (target != null) {
                  target.complete(Boolean.TRUE, null);
                  // The callback is cleared so it fires only once.
                  target = null;
               }
            }
         };
         Task startTask = new Task(executor);
         startTask.action = start;
         result = startTask.then((d) -> {
            VideoServer server = new VideoServer(host, address);
            CameraControl control = connection;

            // Set the data source for the video server
            if (control instanceof CameraController) {
               // A CameraController supplies its own stream. Any other control gets a new reader
               // built on the server's data source.
               server.reader = ((CameraController) control).stream;
               server.connected = false;
            } else {
               server.reader = new GoProController2(server.dataSource,
                     server.context.config.getFileHelper().createTask(),
                     server.connection, server.hostName, true);
               server.connected = true;
            }

            // Start the video server
            return server.store.fetch(control.getDeviceModel(), control.getSsid())
                  .then(new VideoServer.ConnectCallback(server))
                  .then(new VideoServer.ServerCallback(server))
                  .whenComplete(server);
         }).then((connected) -> {
            VideoServer server = (VideoServer) connected;
            // The old session is closed only after the new server is up, then replaced. On
            // cancellation, onComplete clears loading.
            loading = false;
            // Close current server instance
            if (currentSession != null) {
               currentSession.close();
            }
            currentSession = server;
            return Boolean.TRUE;
         }).whenComplete(this);
      }

      return result;
   }

   @Override
   public final boolean isLoading() {
      return loading;
   }

   @Override
   public final void detach() {
      // Loading is cleared even when no session exists.
      loading = false;
      if (currentSession != null) {
         currentSession.close();
         currentSession = null;
      }
   }

   @Override
   public final boolean isEnded() {
      return fetchingTracks;
   }

   @Override
   public final boolean isError() {
      return rendering;
   }

   @Override
   public final Task<List<CachedFile>> fetchMetadata(String mediaId) {
      Task<List<CachedFile>> result;

      // Without a session, a finished task carrying an error result is returned.
      if (currentSession != null) {
         AbstractTask<Boolean> start = new AbstractTask<Boolean>() {
            @Override
            public final void execute() {
               fetchingTracks = true;
               if (target != null) {
                  target.complete(Boolean.TRUE, null);
                  target = null;
               }
            }
         };
         Task startTask = new Task(executor);
         startTask.action = start;
         result = startTask.then((d) -> {
            VideoServer server = currentSession;
            return server.connection.fetch(
                  String.format("http://%s:%d/%s", server.hostName,
                        Integer.valueOf(8080), "gp/gpMediaList"),
                  false, 4, 3000)
                  .then(new VideoServer.VideoListCallback(
                        server, mediaId));
         }).then((l) -> {
            // fetchingTracks is cleared on both the success and cancellation paths, so it cannot
            // stay set.
            fetchingTracks = false;
            return l;
         }).whenComplete(new Task.Completion() {

            @Override
            public final void onComplete(boolean error) {
               fetchingTracks = false;
            }
         });
      } else {
         result = new Task<>(executor);
         result.error = new EmptyImplementation();
         result.completed = true;
      }

      return result;
   }

   @Override
   public final Task<ViewportState> upload(
         ViewportState stats, CachedFile info) {
      Task<ViewportState> result;

      if (currentSession != null) {
         VideoServer server = currentSession;
         // For directory d and name n the path is "gp/gpMediaMetadata?p=d/n&t=videoinfo".
         String path = String.format("gp/gpMediaMetadata?p=%s/%s&t=videoinfo",
               info.digest, info.name);
         result = server.connection.fetch(
               String.format("http://%s:%d/%s", server.hostName,
                     Integer.valueOf(8080), path), false, 4, 3000)
               .then(new VideoServer.MetadataCallback(server, stats));
      } else {
         result = new Task<>(executor);
         result.error = new EmptyImplementation();
         result.completed = true;
      }

      return result;
   }

   @Override
   public final Task<Boolean> setAttached(boolean isEnabled) {
      Task<Boolean> result;

      // Only enabling goes through the rendering flag. Disabling calls the reader directly and
      // leaves rendering unchanged.
      if (currentSession != null && isEnabled) {
         AbstractTask<Boolean> start = new AbstractTask<Boolean>() {
            @Override
            public final void execute() {
               rendering = true;
               if (target != null) {
                  target.complete(Boolean.TRUE, null);
                  target = null;
               }
            }
         };
         Task startTask = new Task(executor);
         startTask.action = start;
         result = startTask.then((d) -> currentSession.reader.setVideoEnabled(true))
            .then((streamAvailable) -> {
            rendering = false;
            return streamAvailable;
         }).whenComplete(new Task.Completion() {
            @Override
            public final void onComplete(boolean isError) {
               rendering = false;
            }
         });
      } else if (currentSession != null) {
         result = currentSession.reader.setVideoEnabled(false);
      } else {
         result = new Task<>(executor);
         result.error = new EmptyImplementation();
         result.completed = true;
      }

      return result;
   }

   @Override
   public final void release() {
      connection.close();
      if (currentSession != null) {
         currentSession.close();
         currentSession = null;
      }
      // The listener is told only after the connection and session are closed.
      if (listener != null) {
         listener.onReset();
      }
   }

   @Override
   public final void updateTrackValue(int trackId, int value) {
      RemoteConfig config = trackTable;
      StreamSettings track = config.optionGroupsById.get(trackId);
      // The table is marked dirty only on a real change, so getHierarchy rebuilds options only when
      // needed.
      if (track != null && track.selectedKey != value) {
         track.selectedKey = value;
         config.dirty = true;
      }
   }

   @Override
   public final void applyIntProperty(int key, int value) {
      switch (key) {
         case 6:
            // For flag keys, any nonzero value counts as true.
            ready = value != 0;
            break;
         case 8:
            lowLatency = value != 0;
            break;
         case 10:
            muted = value != 0;
            break;
         case 13:
            duration = value;
            break;
         case 33:
            state = value;
            break;
         case 35:
            remainingTime = value;
            // Records the duration at the moment remaining time was reported, for
            // getRate.
            previousDuration = duration;
            break;
         case 44:
            // Only 0 maps to NR; every other value maps to Other.
            switch (value) {
            case 0:
               streamType = Reply.State.NR;
               break;
            default:
               streamType = Reply.State.BUSY;
               break;
            }
            break;
         default:
            break;
      }
   }

   @Override
   public final void applyTimestamp(int key, String value) {
      switch (key) {
         case 40:
         // Fields are hex, and part 0 is ignored. Example: "%18%3%f%a%1e%0" splits into 7 parts
         // and gives 2024, March (index 2), day 15, 10:30:00. Other part counts are ignored, and
         // non-hex parts make parseInt throw.
         String[] valueParts = value.split("%");
         if (valueParts.length == 7) {
            calendar.set(
                  Integer.parseInt(valueParts[1], 16) + 2000, // year
                  Integer.parseInt(valueParts[2], 16) - 1, // month
                  Integer.parseInt(valueParts[3], 16), // day
                  Integer.parseInt(valueParts[4], 16), // hour
                  Integer.parseInt(valueParts[5], 16), // minute
                  Integer.parseInt(valueParts[6], 16)); // second
            // The calendar uses the default time zone.
            positionMs = calendar.getTimeInMillis();
            // The nanoTime is captured right after parsing so getOffset can extrapolate from it.
            positionNanos = System.nanoTime();
         }
         break;
      default:
         break;
      }
   }

   @Override
   public final Pausable createPlayback(Pausable originalDataSource) {
      PacketQueue queue = new PacketQueue(300, 0x0800);
      PacketQueue packetQueue = new PacketQueue(30, 0xa000);
      // The demuxer reads from packetQueue; the other queue goes to the UDP listener.
      TsDemuxer demuxer = new TsDemuxer(packetQueue, originalDataSource);
      return new UdpListener(host.config, queue, address, demuxer);
   }

   @Override
   public final void onComplete(boolean cancel) {
      // Clears loading so isLoading does not stay true after a connect is cancelled or fails.
      loading = false;
   }
}
