/*
 * Controls a Wi-Fi action camera over plain HTTP and exposes it through the ApiSession interface.
 * It polls a binary status endpoint and decodes settings from hex nibbles in the returned bytes.
 * It sends single-parameter commands to power the camera, change mode, start or stop recording and
 * pick resolution or frame rate. Each step is a ChainedTask started on handler: in the result
 * callbacks here, success runs next and failure runs callback. cancel() connects and then keeps
 * polling, resetState() starts recording and reports the newest video path, and getResults(0)
 * stops and powers off. Most getters read the shared statusBytes, state, initialized and
 * connecting fields.
 */
package app.core;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class GoProController extends ApiSession {
	private static final String TAG = GoProController.class.getSimpleName();
	final Logger log;

	// A camera setting, located as a range of hex nibbles in the status bytes
	static final class ServiceField {
		String		group;
		String		code;
		int			startOffset;
		int			endOffset;
		boolean		packed;

		public ServiceField(String g, String c, int s, int e, boolean p) {
			group = g;
			code = c;
			startOffset = s;
			endOffset = e;
			packed = p;
		}
	}

	/**
	 * Both offsets are Integer.MAX_VALUE, so readField returns its default for this field and
	 * setService never skips sending it.
	 */
	private static final ServiceField bacpacService = new ServiceField(
		"bacpac",
		"PW",
		Integer.MAX_VALUE,
		Integer.MAX_VALUE,
		false
	);

	/**
	 * A value of 1 in nibbles 58..59 (byte 29) is read everywhere as "recording". Setting it to 1
	 * starts recording and setting it to 0 stops it.
	 */
	static final ServiceField recordingService = new ServiceField(
		"camera",
		"SH",
		58,
		60,
		false
	);

	private static final ServiceField cameraModeService = new ServiceField(
		"camera",
		"CM",
		2,
		4,
		false
	);

	/**
	 * Packed, so after a change getParentId("resolution") shows the new value from the cache
	 * before the next poll arrives.
	 */
	private static final ServiceField resolutionService = new ServiceField(
		"camera",
		"VV",
		100,
		102,
		true
	);

	private static final ServiceField fpsService = new ServiceField(
		"camera",
		"FS",
		102,
		104,
		true
	);

	/**
	 * Four nibbles, so up to 0xffff; getLongitude treats 0xffff as no value.
	 */
	private static final ServiceField remainingTimeField = new ServiceField(
		null,
		null,
		50,
		54,
		false
	);

	private static final ServiceField remainingHoursField = new ServiceField(
		null,
		null,
		26,
		28,
		false
	);

	private static final ServiceField remainingMinutesField = new ServiceField(
		null,
		null,
		28,
		30,
		false
	);

	/**
	 * A single nibble; getLongitude tests bit 8 of it to choose the unit.
	 */
	private static final ServiceField timeUnitFlagField = new ServiceField(
		null,
		null,
		92,
		93,
		false
	);

	/**
	 * Notifier message built in cancel() from the network name and token, then sent and cleared by
	 * resetState2().
	 */
	private PopupMenus menuHandle;
	private final LogSessionManager cameraManager;
	private final ValueFormatter resources;
	private final FormatSettings2 resourceProvider;
	/**
	 * The fast pair is built with 5000/5000 and carries status polls and commands. The slow pair
	 * is built with 60000/180000 and carries the video folder listing.
	 */
	private final Scheduler slowExecutor;
	private final HttpClient slowHttpClient;
	private final Scheduler fastExecutor;
	private final HttpClient fastHttpClient;
	private final TaskExecutor handler;
	/**
	 * Posted 2000 ms after a failed connect. Removed again by cancel() and resetState2().
	 */
	private final PendingStart retryRunnable;
	private final PendingRequest settings;
	private GoProFolderLister videoListFetcher;
	/**
	 * Both are needed before reportVideoFile reports anything. Long.MAX_VALUE in startTimestamp
	 * means no recording start is known.
	 */
	String lastVideoPath;
	long startTimestamp;
	/**
	 * Last status body that was at least expectedSize long; stays null until the first such poll.
	 */
	private byte[]	statusBytes;
	/**
	 * Set to 2 while connecting, 4 after HTTP 403, 5 after 410, 6 after a 200 with a body, and 0
	 * when idle. readField treats 0 and 4 as having no status.
	 */
	private int state = 0;
	boolean initialized = false;
	private boolean connecting;
	private boolean startRequested;
	/**
	 * Keeps getResults from queuing the stop chain twice; cancel() clears it.
	 */
	private boolean stopping;
	private final String networkName;
	private final String networkToken;
	private final int cameraIndex;
	/**
	 * Order in which listChildren offers the mode numbers; resolveDriveId maps them to the names
	 * below.
	 */
	private final List<Integer> resolutionOrder;
	private final TreeMap<Integer, String> resolutionNames;
	private final List<Integer> fpsOrder;
	private final TreeMap<Integer, String> fpsNames;

	public GoProController(AppContext parent, PendingRequest settings, int camera, File logDirectory) {
		super();

		this.cameraManager = parent.getLogSessionManager();
		this.settings = settings;
		this.cameraIndex = camera;
		// Type 301 gets its own log file name. With no logDirectory the logger has no file.
		this.log = new Logger(
			TAG,
			logDirectory != null
			? new File(logDirectory, this.settings.type == 301 ? "gopro2_log.txt" : "gopro3_log.txt")
			: null
		);
		this.resources = parent.getLocaleFormatter();
		this.resourceProvider = parent.getPrefs();
		this.fastExecutor = new Scheduler(parent.getFileHelper(), true, TAG, false);
		this.fastHttpClient = parent.createTrackSession(this.fastExecutor, 5000, 5000);
		this.slowExecutor = new Scheduler(parent.getFileHelper(), true, TAG, false);
		this.slowHttpClient = parent.createTrackSession(this.slowExecutor, 60000, 180000);
		this.videoListFetcher = new GoProFolderLister(this.slowHttpClient, this.log);
		this.state = 0;
		this.initialized = false;
		this.handler = parent.getFileHelper().createTask();
		// Long.MAX_VALUE is the "no start time" value that reportVideoFile and onFolders test for.
		this.startTimestamp = Long.MAX_VALUE;
		this.retryRunnable = new PendingStart();
		this.resolutionOrder = Arrays.asList(6, 5, 4, 3, 2, 1, 0, 9, 10, 8, 7);
		this.resolutionNames = new TreeMap<>();
		this.resolutionNames.put(0, "480");
		this.resolutionNames.put(1, "720");
		this.resolutionNames.put(2, "960");
		this.resolutionNames.put(3, "1080");
		this.resolutionNames.put(4, "1440 4:3");
		this.resolutionNames.put(5, "2.7K");
		this.resolutionNames.put(6, "4K");
		this.resolutionNames.put(7, "2.7K 17:9 Cinema");
		this.resolutionNames.put(8, "4K 17:9 Cinema");
		this.resolutionNames.put(9, "1080 SuperView");
		this.resolutionNames.put(10, "720 SuperView");
		this.fpsOrder = Arrays.asList(10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0);
		this.fpsNames = new TreeMap<>();
		this.fpsNames.put(0, "12.5");
		this.fpsNames.put(1, "15");
		this.fpsNames.put(2, "24");
		this.fpsNames.put(3, "25");
		this.fpsNames.put(4, "30");
		this.fpsNames.put(5, "48");
		this.fpsNames.put(6, "50");
		this.fpsNames.put(7, "60");
		this.fpsNames.put(8, "100");
		this.fpsNames.put(9, "120");
		this.fpsNames.put(10, "240");

		// The network name and token are kept only for this type/connection pair or for Wi-Fi
		// models. Otherwise cancel() passes nulls to createMessage.
		if (
			this.settings.type == 404
			&& this.settings.connectionType == 3
			||
			this.settings.model.usesWifi
		) {
			this.networkName = this.settings.wifiName;
			this.networkToken = this.settings.password;
		}
		else {
			this.networkName = null;
			this.networkToken = null;
		}
	}

	@Override
	public String getPageToken() {
		// Type 301 reads a different preference entry from other types; both default to the empty
		// string.
		return (
			this.settings.type == 301
			? this.resourceProvider.getString(10, 401, "")
			: this.resourceProvider.getString(10, 402, "")
		);
	}

	@Override
	public void close() {
		// The stop and power-off chain is started first. Teardown is then queued on the same
		// handler with startDelayed instead of running inline.
		this.getResults(0);

		new ChainedTask() {
			@Override
			public void run() {
				try {
					GoProController.this.fastHttpClient.close();
					GoProController.this.fastExecutor.close();
					// The lister is flagged closed after the fast pair is shut and before the slow
					// client it uses is closed.
					GoProController.this.videoListFetcher.mClosed = true;
					GoProController.this.slowHttpClient.close();
					GoProController.this.slowExecutor.close();
					GoProController.this.log.close();
				}
				catch (Throwable e) {
					// checked exceptions from close() pass through unchanged
					throw GoProController.<RuntimeException>sneakyThrow(e);
				}
			}
		}.startDelayed(this.handler);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	@Override
	public boolean isEnabled() {
		return this.settings != null && this.settings.isEnabled && this.settings.isValid();
	}

	@Override
	public int getCount() {
		// Reports 1 while a start is requested but state is still 0; otherwise reports the raw
		// state.
		return this.state == 0 && this.startRequested ? 1 : this.state;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isAuthorized() {
		return true;
	}

	@Override
	public String getAccountName() {
		return this.settings != null ? this.settings.uid : null;
	}

	@Override
	public void setRetryCount(int retries) {
	}

	@Override
	public void resetState() {
		// Nothing to do while the status already shows recording.
		if (this.initialized && this.readField(GoProController.recordingService, 0) == 1) return;

		this.startTimestamp = Long.MAX_VALUE;
		this.lastVideoPath = null;
		// Sets mode 0, then recording 1, then stamps the start time. It then checks that the
		// status shows recording before listing the video folder.
		this.setService(GoProController.cameraModeService, 0)
			.then(this.setService(GoProController.recordingService, 1))
			.then(
				new ChainedTask() {
					@Override
					public void run() {
						// back-date the start by 0.6 s
						startTimestamp = System.nanoTime() - 600000000L;
						reportVideoFile();

						if (this.next != null) {
							this.next.run();
						}
					}
				}
			)
			.then(
				new ChainedTask2(
					new ChainedTask() {
						@Override
						public void run() {
							// Without a status showing recording, this takes the failure path, so
							// the folder listing is not reached.
							if (
								!GoProController.this.initialized
								|| GoProController.this.readField(GoProController.recordingService, 0) != 1
							) {
								GoProController.this.log.write("Setting video start: Not recording yet");

								if (this.callback != null) {
									this.callback.run();
								}
							}
							else {
								GoProController.this.log.write("Setting video start: Recording!");

								if (this.next != null) {
									this.next.run();
								}
							}
						}
					}.then(
						this.videoListFetcher.listFolder(
							String.format(
								"http://%s:%d/videos/",
								this.settings != null
								&& this.settings.ipAddress != null
								&& this.settings.ipAddress.length() != 0
								? this.settings.ipAddress
								: "10.5.5.9",
								8080
							),
							new GoProFolderLister.FolderCallback() {
								@Override
								public void onFolders(List<String> paths) {
									// Only the first listing after a start counts. The last listed
									// path is taken, and later listings leave it alone because
									// lastVideoPath is no longer null.
									if (
										GoProController.this.lastVideoPath == null
										&& GoProController.this.startTimestamp != Long.MAX_VALUE
										&& paths.size() > 0
									) {
										GoProController.this.lastVideoPath = paths.get(paths.size() - 1);
										GoProController.this.log.write(
											"Setting video start: "
											+ GoProController.this.lastVideoPath
										);

										GoProController.this.reportVideoFile();
									}
								}
							}
						)
					)
				)
			)
			.start(this.handler);
	}

	@Override
	public void flush() {
		// Reports the current clip, then clears the path so it is not reported again. It stops
		// recording only if the status shows recording, and re-polls afterwards.
		this.reportVideoFile();
		this.lastVideoPath = null;

		if (this.initialized && this.readField(GoProController.recordingService, 0) == 1) {
			this.setService(GoProController.recordingService, 0)
			.then(this.requestStatus(true))
			.start(this.handler);
		}
	}

	@Override
	public boolean getBoolean(String id, boolean def) {
		// Only "enabled" is handled: def is stored as the new isEnabled, hasPending is cleared,
		// and true is returned.
		boolean result = false;

		if (id != null) {
			switch (id) {
				case "enabled":
					if (this.settings != null) {
						this.settings.isEnabled = def;
						this.settings.hasPending = false;
					}
					result = true;
					break;
			}
		}

		return result;
	}

	@Override
	public void setAutoSync(boolean autoSyncFiles) {
	}

	@Override
	public boolean isDirty() {
		// requestStatus compares this before and after storing a new status, so any change in
		// recording state notifies the manager.
		return this.initialized && this.readField(GoProController.recordingService, 0) == 1;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isInitialized() {
		// Requires a completed 200 status poll (state 6), not only a finished connect.
		return this.initialized && this.state == 6;
	}

	@Override
	public boolean isPending() {
		return this.initialized || this.connecting;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean isSyncing() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	@Override
	public boolean isStarred(String sourceId) {
		boolean result = false;

		if (sourceId != null) {
			switch (sourceId) {
				case "wifi":
				case "enabled":
					result = true;
					break;
				case "resolution":
				case "fps":
					// Resolution and fps are offered only for types other than 301 and only once a
					// usable status exists.
					if (
						this.settings.type != 301
						&& this.statusBytes != null
						&& this.state != 0
						&& this.state != 4
					) {
						result = true;
					}
					break;
			}
		}

		return result;
	}

	@Override
	public boolean isTrashed(String sourceId) {
		boolean result = false;

		if (sourceId != null) {
			switch (sourceId) {
				case "wifi":
					result = true;
					break;
				case "enabled":
					// Enabling can be toggled when it is already on or the manager allows it, but
					// never while recording.
					result = (
						(this.isEnabled() || this.cameraManager.canEnable(this))
						&& !(this.initialized && this.readField(GoProController.recordingService, 0) == 1)
					);
					break;
				case "resolution":
				case "fps":
					// Settings can be changed only when connected with a 200 status and not
					// recording.
					result = (
						this.initialized
						&& this.state == 6
						&& this.statusBytes != null
						&& this.state != 0
						&& this.state != 4
						&& !(this.initialized && this.readField(GoProController.recordingService, 0) == 1)
					);
					break;
			}
		}

		return result;
	}

	@Override
	public List<String> listChildIds(String parentId, String childId, List<CacheSource> cacheState) {
		return ByteUtils.INSTANCE.listChildIds(parentId, childId, cacheState);
	}

	@Override
	public List<String> listChildren(String id) {
		List<String> result = null;

		// Returns null for other ids, or when there is no usable status (state 0 or 4, or no bytes
		// yet).
		if (id != null && this.statusBytes != null && this.state != 0 && this.state != 4) {
			switch (id) {
				case "fps":
					result = new ArrayList<>();

					for (int mode : this.fpsOrder) {
						result.add(Integer.toString(mode));
					}
					break;
				case "resolution":
					result = new ArrayList<>();

					for (int mode : this.resolutionOrder) {
						result.add(Integer.toString(mode));
					}
					break;
			}
		}

		return result;
	}

	@Override
	public String getParentId(String id) {
		String result = null;

		if (id != null) {
			int val;

			switch (id) {
				case "fps":
					// Reads the current value from status. Missing status gives Integer.MAX_VALUE,
					// which is returned as "".
					val = this.readField(GoProController.fpsService, Integer.MAX_VALUE);
					result = val == Integer.MAX_VALUE ? "" : Integer.toString(val);
					break;

				case "resolution":
					val = this.readField(GoProController.resolutionService, Integer.MAX_VALUE);
					result = val == Integer.MAX_VALUE ? "" : Integer.toString(val);
					break;
			}
		}

		return result;
	}

	@Override
	public boolean hasChild(String id, String childId) {
		if (id != null) {
			int val;
			ChainedTask request;

			switch (id) {
				case "fps":
					// Parses the chosen mode, sends it and re-polls. An unparseable childId sends
					// nothing. The method returns false in every case.
					val = ConfigReader.getInt(childId, Integer.MAX_VALUE);

					if (val != Integer.MAX_VALUE) {
						request = this.setService(GoProController.fpsService, val).then(this.requestStatus(true));
						request.start(this.handler);
					}

					break;

				case "resolution":
					val = ConfigReader.getInt(childId, Integer.MAX_VALUE);

					if (val != Integer.MAX_VALUE) {
						request = this.setService(GoProController.resolutionService, val).then(this.requestStatus(true));
						request.start(this.handler);
					}

					break;
			}
		}

		return false;
	}

	@Override
	public boolean isFolder(String id) {
		boolean result = false;

		if (id != null) {
			switch (id) {
				case "enabled":
					result = this.isEnabled();
					break;
			}
		}

		return result;
	}

	@Override
	public void retry() {
	}

	@Override
	public void setCallback(Listener callback) {
	}

	@Override
	public Task<OpResult> getResults(int fd) {
		this.connecting = false;

		// When connected and not already stopping, reports the clip, stops recording, powers off
		// and resets. Otherwise it only resets locally.
		if (this.initialized && !this.stopping) {
			this.stopping = true;

			this.reportVideoFile();
			this.lastVideoPath = null;

			this.setService(GoProController.recordingService, 0)
				.then(this.setService(GoProController.bacpacService, 0))
				.then(
					new ChainedTask() {
						@Override
						public void run() {
							GoProController.this.resetState2();
						}
					}
				)
				.onFailure(
					new ChainedTask() {
						@Override
						public void run() {
							GoProController.this.resetState2();

							if (this.next != null) {
								this.next.run();
							}
						}
					}
				)
			    .start(this.handler);
		}
		else {
			this.resetState2();
		}

		// Returns a task that is already completed with Success before the stop chain runs.
		Task<OpResult> results = new Task<>(this.cameraManager.executor);
		results.result = OpResult.Success;
		results.completed = true;
		return results;
	}

	private void resetState2() {
		// Removing the retry and clearing startRequested together stops the PendingStart loop.
		this.handler.removeCallbacks(this.retryRunnable);
		this.startRequested = false;
		this.initialized = false;
		this.connecting = false;
		this.state = 0;
		if (this.menuHandle != null) {
			this.cameraManager.host.getNotifier().send(this.menuHandle);
			this.menuHandle = null;
		}
	}

	@Override
	public long getFileSize() {
		return Long.MAX_VALUE;
	}

	@Override
	public boolean isCompleted() {
		// True only when the remaining-time value is exactly 0. NaN, from no connection or no
		// value, compares unequal to 0.0.
		return this.getLongitude() == 0.0;
	}

	@Override
	public long getTimestamp() {
		return 0;
	}

	@Override
	public String resolveDriveId(String id, String source) {
		String result = null;

		if (id != null) {
			int val;
			switch (id) {
				case "fps":
					val = ConfigReader.getInt(source, Integer.MAX_VALUE);

					if (val == Integer.MAX_VALUE) {
						result = "";
					}
					else {
						result = this.fpsNames.get(val);

						if (result == null) {
							result = "";
						}
						else {
							// Frame-rate names get a localized suffix. For example, 4 gives "30"
							// followed by a space and string 39.
							result = result + " " + this.resources.getStringById(39);
						}
					}

					break;
				case "resolution":
					val = ConfigReader.getInt(source, Integer.MAX_VALUE);

					if (val == Integer.MAX_VALUE) {
						result = "";
					}
					else {
						result = this.resolutionNames.get(val);

						if (result == null) {
							result = "";
						}
					}

					break;
			}
		}

		return result;
	}

	@Override
	public void cancel() {
		// Ignored while already connecting or connected. startRequested stays set so that
		// PendingStart keeps retrying after failures.
		if (this.connecting || this.initialized) return;

		this.startRequested = true;

		this.handler.removeCallbacks(this.retryRunnable);

		if (this.menuHandle == null) {
			this.menuHandle = this.cameraManager.host.getNotifier().createMessage(this.networkName, this.networkToken);
		}

		this.stopping = false;
		this.initialized = false;
		this.connecting = true;
		this.state = 2;
		// Sequence: one basic status poll, power on, mark initialized, then the endless polling
		// mode of requestStatus.
		this.requestStatus(true)
			.then(this.setService(GoProController.bacpacService, 1))
			.then(
				new ChainedTask() {
					@Override
					public void run() {
						GoProController.this.initialized = true;

						if (this.next != null) {
							this.next.run();
						}
					}
				}
			)
			.then(this.requestStatus(false))
			.onFailure(
				new ChainedTask() {
					@Override
					public void run() {
						// Returns to idle and schedules PendingStart in 2000 ms; it calls cancel()
						// again only if startRequested is still set.
						GoProController.this.initialized = false;
						GoProController.this.connecting = false;
						GoProController.this.state = 0;
						GoProController.this.handler.postDelayed(GoProController.this.retryRunnable, 2000);

						if (this.next != null) {
							this.next.run();
						}
					}
				}
			)
			.start(this.handler);
	}

	@Override
	public boolean hasMore() {
		return false;
	}

	@Override
	public double getLatitude() {
		if (!this.initialized) return 0;
		// Hex digits are read as a plain int. For example, hour nibbles 0x01 and minute nibbles
		// 0x1e give 1*60.0 + 30 = 90.0.
		int hours = this.readField(GoProController.remainingHoursField, 0);
		int mins = this.readField(GoProController.remainingMinutesField, 0);
		return hours * 60.0 + mins;
	}

	@Override
	public double getLongitude() {
		if (!this.initialized) return Double.NaN;
		// For example, 0x0005 with bit 8 clear gives 5*60.0 = 300.0, and with bit 8 set gives 5.0.
		int valueMask = this.readField(GoProController.remainingTimeField, Integer.MAX_VALUE);
		if (valueMask == Integer.MAX_VALUE || valueMask == 0xffff) return Double.NaN;
		int unitFlags = this.readField(GoProController.timeUnitFlagField, 0);
		if ((unitFlags & 8) != 0) return (double) valueMask;
		return (double)valueMask * 60.0;
	}

	@Override
	public String getRootId() {
		return null;
	}

	@Override
	public void createFile(ViewportState state, CachedFile file) {
	}

	@Override
	public Task<FrameData> getMetadataList() {
		Task<FrameData> results = new Task<>(this.cameraManager.executor);
		results.result = null;
		results.completed = true;
		return results;
	}

	@Override
	public FrameData getMetadata() {
		return null;
	}

	private String buildUrl(String group, String command, int parameter) {
		String url = String.format(
			"http://%s:%d/%s/%s?t=%s",
			this.settings != null
			&& this.settings.ipAddress != null
			&& this.settings.ipAddress.length() != 0
			? this.settings.ipAddress
			: "10.5.5.9",
			80,
			group,
			command,
			this.settings != null && this.settings.password != null
			? this.settings.password
			: ""
		);

		// Integer.MAX_VALUE means no parameter. "%%%02x" yields a literal % and two hex digits, so
		// 10 becomes "&p=%0a".
		if (parameter != Integer.MAX_VALUE) {
			url += String.format("&p=%%%02x", parameter);
		}

		return url;
	}

	final int readField(ServiceField field, int defaultVal) {
		// Returns defaultVal when there is no usable status or the range runs past the body.
		// Otherwise it joins nibbles high first. For example, range 58..60 over byte 0x01 gives 0,
		// then (0<<4)|1 = 1.
		int result = 0;

		if (this.statusBytes == null
			|| this.state == 0
			|| this.state == 4
		) {
			return defaultVal;
		}

		if (field.startOffset < 0 || (this.statusBytes.length << 1) < field.endOffset) {
			return defaultVal;
		}

		// each offset addresses one nibble, high nibble first
		for (int x = field.startOffset; x < field.endOffset; ++x) {
			result <<= 4;

			if ((x % 2) == 0) {
				result |= (this.statusBytes[x / 2] & 0xff) >> 4;
			}
			else {
				result |= (this.statusBytes[x / 2] & 0x0f);
			}
		}

		return result;
	}

	private ChainedTask requestStatus(final boolean basic) {
		this.log.write("getting status, ss=" + basic);

		// Type 301 uses command "se" and needs 31 bytes (62 nibbles). Other types use "sx" and
		// need 56 bytes (112 nibbles), enough for fps at 102..104. On 31 bytes, resolution at 100
		// is out of range and reads as the default.
		String url = this.buildUrl(
			"camera",
			this.settings.type == 301 ? "se" : "sx",
			Integer.MAX_VALUE
		);

		final int expectedSize = (
			this.settings.type == 301
			? 31
			: 56
		);
		final GoProRequest request = new GoProRequest(
			this.fastHttpClient,
			HttpClient.HttpMethod.GET,
			url
		);
		request.resultCallback = new Task.ResultCallback() {
			@Override
			public void onResult(Object data, Exception result) {
				HttpClient.HttpResponse response = (HttpClient.HttpResponse)data;

				// Responses that arrive after a reset are dropped, so they cannot revive state.
				if (!GoProController.this.initialized && !GoProController.this.connecting) return;

				GoProController.this.log.write("status responded " + response.statusCode + " e=" + response.error);

				boolean headerValid = false;

				if (response.statusCode == 200 && response.body != null) {
					// Captured before statusBytes is replaced, so a start or stop of recording
					// triggers notifyAdded.
					final boolean wasDirty = GoProController.this.isDirty();

					// A short 200 body still sets state 6 but is not stored, so the previous
					// statusBytes remain in use.
					GoProController.this.state = 6;

					GoProController.this.log.write("status response size = " + response.body.length);

					GoProController.this.log.dump(response.body);

					if (response.body.length >= expectedSize) {
						headerValid = true;
						GoProController.this.statusBytes = response.body;
					}

					if (wasDirty != GoProController.this.isDirty()) {
						GoProController.this.cameraManager.notifyAdded(GoProController.this);
					}
				}
				else {
					switch (response.statusCode) {
						case HttpURLConnection.HTTP_FORBIDDEN:
							GoProController.this.state = 4;
							break;
						case HttpURLConnection.HTTP_GONE:
							GoProController.this.state = 5;
							break;
					}
				}

				// Basic mode finishes on a valid body or on HTTP 410. Otherwise it retries after
				// 1000 ms while retriesLeft is positive, then takes the failure path.
				if (basic) {
					if (headerValid || GoProController.this.state == 5) {
						if (request.next != null) {
							request.next.run();
						}
					}
					else if (request.retriesLeft > 0) {
						request.retry(1000);
					}
					else if (request.callback != null) {
						request.callback.run();
					}
				}
				else if (GoProController.this.connecting && GoProController.this.initialized) {
					if (headerValid) {
						request.retriesLeft = request.maxRetries;
					}
					else if (request.retriesLeft <= 0 && GoProController.this.state == 6) {
						GoProController.this.state = 0;
					}

					request.retry(2000);
				}
				else if (request.next != null) {
					request.next.run();
				}
			}
		};

		return request;
	}

	private ChainedTask setService(ServiceField field, final int value) {
		boolean skip = false;

		// When the status already holds the requested value, no request is sent and an empty
		// ChainedRunnable stands in the chain.
		if (field.startOffset != Integer.MAX_VALUE && field.endOffset != Integer.MAX_VALUE) {
			if (
				(field == GoProController.bacpacService)
				&& (this.initialized == (value == 1))
				||
				(this.readField(field, Integer.MAX_VALUE) == value)
			) {
				skip = true;
			}
		}

		if (skip) {
			this.log.write("service " + field.code + " already set to " + value);

			return new ChainedRunnable();
		}
		else if (
			field.packed
			&& this.statusBytes != null
			&& field.startOffset >= 0
			&& field.endOffset < (this.statusBytes.length << 1)
		) {
			// mirror the new value into the cached status
			int t = value;

			for (int x = field.endOffset - 1; x >= field.startOffset; --x) {
				if ((x % 2) == 0) {
					this.statusBytes[x / 2] = (byte) ((t & 0x0f) << 4 | (this.statusBytes[x/2] & 0x0f));
				}
				else {
					this.statusBytes[x / 2] = (byte)((this.statusBytes[x / 2] & 0xf0) | (t & 0x0f));
				}

				t = t >> 4;
			}
		}

		this.log.write("service " + field.code + " will be set to " + value);

		final ChainedTask
			request =
			new GoProRequest(
				this.fastHttpClient,
				HttpClient.HttpMethod.GET,
				this.buildUrl(
					field.group,
					field.code,
					value
				)
			),
			delay = new DelayedTask();

		((GoProRequest) request).resultCallback = new Task.ResultCallback() {
			@Override
			public void onResult(final Object data, final Exception result) {
				final HttpClient.HttpResponse response = (HttpClient.HttpResponse)data;

				if (!GoProController.this.initialized && !GoProController.this.connecting) return;


				// A status code of Integer.MAX_VALUE is retried after 1000 ms until retriesLeft
				// runs out. Any other non-200 fails at once.
				if (response.statusCode == Integer.MAX_VALUE) {
					if ((request.retriesLeft > 0)) {
						GoProController.this.log.write(
							"Service "
							+ field.code
							+ " retrying... e="
							+ response.error
						);

						request.retry(1000);
					}
					else {
						GoProController.this.log.write(
							"Service "
							+ field.code
							+ " failed. e="
							+ response.error
						);

						if (request.callback != null) {
							request.callback.run();
						}
					}

					return;
				}
				else if (response.statusCode != 200) {
					GoProController.this.log.write(
						"Service "
						+ field.code
						+ " responded "
						+ response.statusCode
						+ " e="
						+ response.error
					);

					if (request.callback != null) {
						request.callback.run();
					}

					return;
				}

				GoProController.this.log.write(
					"service "
					+ field.code
					+ " set to "
					+ value
					+ " response size = "
					+ response.body.length
				);

				// A 200 with an empty body is also treated as failure.
				if (response.body.length == 0) {
					if (request.callback != null) {
						request.callback.run();
					}

					return;
				}

				GoProController.this.log.dump(response.body);

				if (request.next != null) {
					request.next.run();
				}
			}
		};

		// The DelayedTask follows every command, so the next step waits after each successful set.
		return request.then(delay);
	}

	final void reportVideoFile() {
		// Skips reporting without settings, a video path or a known start time.
		if (
			this.settings == null
			|| this.lastVideoPath == null
			|| this.startTimestamp == Long.MAX_VALUE
		) {
			return;
		}

		String[]
			pieces = this.lastVideoPath.split(File.separator),
		    paths = { null, null };

		// "folder/clip.mp4" gives folder "folder" and filename "clip.mp4". Any other piece count
		// uses only the first piece, as the filename, with no folder.
		if (pieces.length > 0) {
			if (pieces.length == 2) {
				paths[0] = pieces[0];
				paths[1] = pieces[1];
			}
			else {
				paths[1] = pieces[0];
			}

			MessageEvent event = new MessageEvent();

			event.cameraUid  = this.settings.uid;
			event.videoChannelId = this.cameraIndex;
			event.cameraFolder = paths[0];
			event.filename = paths[1];

			// The start time passed is System.nanoTime based and back-dated in resetState.
			this.cameraManager.submitReport(event, this.startTimestamp);
		}
	}

	final class PendingStart implements Runnable {
		private GoProController owner = GoProController.this;

		@Override
		public void run() {
			// Only retries while a start is still requested; resetState2 clears the flag and ends
			// the loop.
			if (this.owner.startRequested) {
				this.owner.cancel();
			}
		}
	}
}
