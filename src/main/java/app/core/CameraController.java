/*
 * Drives one networked camera over HTTP. connect runs an availability check, then a retried
 * wake-up and info handshake, starts the stream, and fetches and parses a settings schema; on
 * success it starts a polling loop. The poll task fetches the status path every 500 ms on the
 * scheduler's worker and hands parsed values to the listener through processValues. Setting
 * changes are queued and sent one at a time, each next request starting from the previous one's
 * callback. close cancels the poll and any pending setting request, then shuts down the stream and
 * HTTP client.
 */
package app.core;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class CameraController implements CameraControl {

	/**
	 * One polling round: cancel any earlier status request, fetch status, report values, then
	 * either reschedule itself or give up after repeated failures.
	 */
	private class PollTask implements Runnable {
		/**
		 * Always the enclosing controller; the same instance is what gets posted to the worker and
		 * removed again by close.
		 */
		private CameraController controller = CameraController.this;

		@Override
		public void run() {
			// Cancelling the previous subscription first keeps at most one status request alive
			// per controller.
			if (controller.pollSubscription != null) {
				controller.pollSubscription.cancel();
				controller.pollSubscription = null;
			}
			controller.pollSubscription = controller.httpClient
					.fetch(String.format("http://%s/%s",
									controller.ipAddress,
									"gp/gpControl/status"),
									false, 0, 0)
					.then(new Task.Continuation() {

                      @Override
                      public Object apply(Object input) {
                          byte[] response =
                                  (byte[]) input;

                          ServerResponse serverResponse =
                                  ServerResponse
                                          .parse(response);

                          // An unparseable body becomes a completed task that carries an error
                          // instead of a result, so the callback below sees a non-null exception
                          // rather than a null response.
                          if (serverResponse == null) {
                              EmptyImplementation error =
                                      new EmptyImplementation();
                              Task failed = new Task<>(
                                      controller.taskRunner);
                              failed.error = error;
                              failed.completed = true;
                              return failed;
                          }
                          Task parsed = new Task<>(
                                  controller.taskRunner);
                          parsed.result = serverResponse;
                          parsed.completed = true;
                          return parsed;
                      }
                  }).subscribe(new Task.ResultCallback() {
						@Override
						public void onResult(Object input, Exception ex) {
							// The cast happens before ex is checked, so result may be null here;
							// processValues ignores a null response.
							ServerResponse result = (ServerResponse) input;
							if (ex == null) {
								// A good poll resets the failure streak, so only consecutive
								// failures count toward giving up.
								controller.errorCount = 0;
								// First pass pairs secondarySettingTypes with the status object;
								// the second pairs mainSettingTypes with the settings object.
								controller.processValues(true, result);
								controller.processValues(false, result);
							} else {
								controller.errorCount++;
							}
							// With the threshold 10, ten failures in a row still reschedule. The
							// eleventh raises errorCount to 11, so the loop stops and the
							// listener, if any, is released.
							if (controller.errorCount > 10) {
								if (controller.listener != null) {
									controller.listener.release();
								}
							} else {
								// Rescheduling the same pollTask instance lets close remove it
								// with removeCallbacks.
								controller.taskRunner.worker
										.postDelayed(
												controller.pollTask,
												500);
							}
						}
					});
		}

	}

	static final String TAG = CameraController.class.getSimpleName();

	final ResourceHub context;
	PollTask pollTask = new PollTask();
	/**
	 * FIFO of setting writes waiting for the single in-flight request to finish.
	 */
	private LinkedList<Setting> pendingSettings = new LinkedList<>();
	DeviceListener listener;
	final Scheduler taskRunner;
	final PlaylistFetcher httpClient;
	/**
	 * Keys to read from the settings object of a status reply; values are chosen only by what
	 * setMainSetting registers.
	 */
	final HashMap<Integer, FieldType> mainSettingTypes = new HashMap<>();
	/**
	 * Keys to read from the status object of a status reply, registered by setSecondarySetting.
	 */
	final HashMap<Integer, FieldType> secondarySettingTypes = new HashMap<>();
	final String ipAddress;
	String macAddress;
	String deviceModel;
	private String ssid;
	String serialNumber;
	/**
	 * Non-null exactly while a setting request is in flight; sendNextSetting uses it as the busy
	 * flag.
	 */
	private CancelHandle2 settingSubscription;
	private CancelHandle2 pollSubscription;
	public final GoProController2 stream;
	/**
	 * Consecutive failed polls. It is touched only in the poll callback and reset on each success.
	 */
	int errorCount;

	public CameraController(ResourceHub context, ServerRequest device) {
		this.context = context;
		// An empty or null authority falls back to the fixed default address.
		this.ipAddress = (device.authority==null||device.authority.length()==0) ? "10.5.5.9" : device.authority;
		// Used as the MAC until the info handshake replaces it with the camera's reported value.
		this.macAddress = (device.path==null||device.path.length()==0) ? "FF:FF:FF:FF:FF:FF" : device.path;
		this.taskRunner = new Scheduler(
				context.config.getFileHelper(), true, TAG, false);
		this.httpClient = new PlaylistFetcher(
				context, 3000, 5000);
		// The stream shares this controller's scheduler, HTTP client and address.
		this.stream = new GoProController2(
				taskRunner,
				context.config.getFileHelper().createTask(), httpClient, ipAddress,
				false);
	}

	@Override
	public final void close() {
		// Removing the queued poll first stops a pending round from starting after the
		// subscriptions below are cancelled.
		this.taskRunner.worker.removeCallbacks(this.pollTask);
		if (this.pollSubscription != null) {
			this.pollSubscription.cancel();
			this.pollSubscription = null;
		}
		if (this.settingSubscription != null) {
			this.settingSubscription.cancel();
			this.settingSubscription = null;
		}
		this.stream.close();
		this.httpClient.close();
	}

	@Override
	public final Task<Reply> connect(Connection connection) {
		CameraController controller = this;
		ServerRequest device = (ServerRequest)connection;
		// An empty or null apiName leaves the model open, so the handshake accepts whatever model
		// the camera reports.
		controller.deviceModel = (device.apiName==null||device.apiName.length()==0) ? null : device.apiName;
		// ssid is kept only when both apiName and rootPath are non-empty; otherwise it is cleared
		// to null.
		controller.ssid = (device.apiName==null||device.apiName.length()==0||device.rootPath==null||device.rootPath.length()==0) ? null : device.rootPath;
		return this.context.config.getNotifier()
				.checkAvailable(this.deviceModel)
				.then(new Task.Continuation() {
					@Override
					public final Object apply(Object input) {
						// Retries the wake-up and info handshake until the camera answers
						WorkerTask retryTask = new WorkerTask<>(
								controller.taskRunner,
								new Task.Supplier() {
                                    @Override
                                    public Object get() {
                                        // Each attempt first sends the info command with the
                                        // current address and MAC, then fetches the info path once
                                        // that completes.
                                        return controller.context.keyStore
                                                .sendInfoCommand(
                                                        controller.ipAddress,
                                                        controller.macAddress,
                                                        5)
                                                .then(
                                                        new Task.Continuation() {

                                                            @Override
                                                            public final Object apply(
                                                                    Object response) {
                                                                return controller.httpClient
                                                                        .fetch(
                                                                                String.format(
                                                                                        "http://%s/%s",
                                                                                        controller.ipAddress,
                                                                                        "gp/gpControl/info"),
                                                                                false,
                                                                                0,
                                                                                0);
                                                            }
                                                        })
                                                .then(new Task.Continuation() {
                                                    @Override
                                                    public Object apply(Object response) {
                                                        byte[] data =
                                                                (byte[]) response;

                                                        InfoResponse info =
                                                                InfoResponse.parse(data);
                                                        if (info != null) {
                                                            // If a model was given at connect, the camera must
                                                            // report the same one. Otherwise this attempt ends
                                                            // in an error result and the retry task runs again.
                                                            if (controller.deviceModel == null
                                                                    || controller.deviceModel
                                                                    .equals(info.deviceModel)) {
                                                                controller.deviceModel =
                                                                        info.deviceModel;
                                                                controller.serialNumber =
                                                                        info.serialNumber;
                                                                // The reported MAC is stored with colons inserted,
                                                                // e.g. "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff".
                                                                controller.macAddress =
                                                                        formatMacAddress(info.macAddress);

                                                                Task confirmed =
                                                                        new Task<>(
                                                                                controller.taskRunner);
                                                                confirmed.result = Boolean.TRUE;
                                                                confirmed.completed = true;
                                                                return confirmed;
                                                            }

                                                            String tag =
                                                                    CameraController.TAG;
                                                        }

                                                        EmptyImplementation error =
                                                                new EmptyImplementation();
                                                        Task failed =
                                                                new Task<>(controller.taskRunner);
                                                        failed.error = error;
                                                        failed.completed = true;
                                                        return failed;
                                                    }
                                                });
                                    }
                                },
								4,
								3000);
						// The outer step returns a pending task whose action is the retrying
						// worker, so the chain continues only after a handshake attempt yields a
						// result.
						Task retrying = new Task<>(controller.taskRunner);
						retrying.action = retryTask;
						return retrying;
					}
				})
				.then(new Task.Continuation() {

					@Override
					public final Object apply(Object input) {
						// Starts the stream only after the camera has confirmed its identity.
						return controller.stream.start(true);
					}

				})
				.then(new Task.Continuation() {
					@Override
					public final Object apply(Object input) {
						return controller.httpClient
								.fetch(String
												.format("http://%s/%s",
														controller.ipAddress,
														"gp/gpControl"),
										false, 4, 3000);
					}
				}).then(new Task.Continuation() {

                    @Override
                    public final Object apply(
                            Object input) {
                        // The reply body is parsed as a settings schema; a null parse leaves no
                        // player and ends the chain in an error.
                        byte[] data = (byte[]) input;
                        RemoteConfig schema = RemoteConfig.parse(data);
                        RemoteMediaPlayer mediaPlayer;
                        if (schema != null) {
                            mediaPlayer = new RemoteMediaPlayer(controller.context,
                                    controller,
                                    controller.ipAddress,
                                    schema);
                        } else {
                            mediaPlayer = null;
                        }
                        if (mediaPlayer != null) {
                            // Polling begins only once a media player exists, so a failed connect
                            // never starts the status loop.
                            controller.taskRunner.worker
                                    .post(controller.pollTask);

                            Task connected = new Task<>(controller.taskRunner);
                            connected.result = mediaPlayer;
                            connected.completed = true;
                            return connected;
                        }
                        EmptyImplementation error = new EmptyImplementation();
                        Task failed = new Task<>(controller.taskRunner);
                        failed.error = error;
                        failed.completed = true;
                        return failed;
                    }
                }).whenComplete(
                        new Task.Completion() {
                            @Override
                            public void onComplete(boolean result) {
                                controller.close();
                            }
                        });
	}

	@Override
	public final void setListener(DeviceListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setMainSetting(int key, FieldType type) {
		this.mainSettingTypes.put(key, type);
	}

	@Override
	public final void setSecondarySetting(int key, FieldType type) {
		this.secondarySettingTypes.put(key, type);
	}

	@Override
	public final void queueSetting(int key, int value) {
		// Appends, then tries to send at once. If a request is already in flight, sendNextSetting
		// leaves the new item queued.
		this.pendingSettings.addLast(new Setting(key, value));
		this.sendNextSetting();
	}

	@Override
	public final Task<Boolean> sleep() {
		// The true flag is passed both to fetch and to the mapper.
		return this.httpClient
				.fetch(String.format("http://%s/%s", this.ipAddress,
						"gp/gpControl/command/system/sleep"), true,
						4,
						3000)
				.then(new StatusResponseMapper(this.httpClient, true));
	}

	@Override
	public final Task<Boolean> takePhoto(boolean doTake, boolean wait) {
		return this.httpClient
				.fetch(String.format(
						"http://%s/%s",
						this.ipAddress,
						String.format("gp/gpControl/command/shutter?p=%d",
								new Object[] { Integer
										.valueOf(doTake ? 1 : 0) })), wait,
						4,
						3000)
				.then(new StatusResponseMapper(this.httpClient, wait));
	}

	@Override
	public final Task<Boolean> setSubMode(boolean doImage) {
		// The request path is fixed, and doImage is passed as the flag to fetch and to the mapper,
		// as wait is in takePhoto.
		return this.httpClient
				.fetch(String.format("http://%s/%s", this.ipAddress,
						"gp/gpControl/command/sub_mode?mode=0&sub_mode=0"), doImage,
						4,
						3000)
				.then(new StatusResponseMapper(this.httpClient, doImage));
	}

	@Override
	public final String getMacAddress() {
		return this.macAddress;
	}

	@Override
	public final String getDeviceModel() {
		return this.deviceModel;
	}

	@Override
	public final String getSsid() {
		return this.ssid;
	}

	@Override
	public final String getSerialNumber() {
		return this.serialNumber;
	}

	/**
	 * status selects both the key map and the JSON section, so each key set is matched only
	 * against its own section. Integer keys go through applyIntProperty or updateTrackValue, and
	 * String keys in the status pass go through applyTimestamp. The listener is called without a
	 * null check, so it must be set before a poll succeeds.
	 */
	private void processValues(boolean status, ServerResponse response) {
		if (response != null) {
			HashMap<Integer, FieldType> keyCollection = status ?
                    this.secondarySettingTypes : this.mainSettingTypes;

			JSONObject collection = status ?
                    response.status : response.settings;

			for (Map.Entry<Integer, FieldType> entry : keyCollection.entrySet()) {
				if (entry.getValue() == FieldType.Integer) {
					// Integer.MAX_VALUE marks a missing or non-numeric field. A field that really
					// holds Integer.MAX_VALUE is skipped as well.
					int value = collection.optInt(entry.getKey().toString(), Integer.MAX_VALUE);
					if (value != Integer.MAX_VALUE) {
						if (status) {
							this.listener.applyIntProperty(entry.getKey().intValue(), value);
						} else {
							this.listener.updateTrackValue(entry.getKey().intValue(), value);
						}
					}
				} else if (entry.getValue() == FieldType.String) {
					// optString with a null fallback makes a missing key skip the entry instead of
					// reporting an empty string.
					String timestamp = collection.optString(entry.getKey().toString(), null);
					if (timestamp != null) {
						if (status) {
							this.listener.applyTimestamp(entry.getKey().intValue(), timestamp);
						} else {
							entry.getKey();
						}
					}
				}
			}
		}
	}

	/** Inserts a colon between each pair of characters, e.g. "aabbcc" becomes "aa:bb:cc". */
	private static String formatMacAddress(String hex) {
		String formatted;
		if (hex != null) {
			StringBuilder builder = new StringBuilder();
			int length = hex.length();
			// Only whole pairs are taken, so a trailing odd character is dropped: "abcde" gives
			// "ab:cd". An empty string gives "".
			for (int i = 0; i <= length - 2; i += 2) {
				// A colon goes before every pair except the first, so none leads or trails.
				if (builder.length() > 0) {
					builder.append(":");
				}
				builder.append(hex.substring(i, i + 2));
			}
			formatted = builder.toString();
		} else {
			formatted = null;
		}
		return formatted;
	}

	/**
	 * Sends the head of the queue only when nothing is in flight. The result callback clears the
	 * busy handle and calls this method again, so the queue drains one request at a time, in
	 * order, whether each request succeeds or fails. For example, if A, B and C are queued
	 * quickly, A is sent and B waits until A's callback runs.
	 */
	private void sendNextSetting() {
		if (!this.pendingSettings.isEmpty()) {
			if (this.settingSubscription == null) {
				// Removed before sending, so a failed write is not retried.
				Setting setting = this.pendingSettings
						.removeFirst();
				String path = String.format(
						"gp/gpControl/setting/%d/%d",
						new Object[] { Integer.valueOf(setting.key),
								Integer.valueOf(setting.value) });

				this.settingSubscription = this.httpClient
						.fetch(String.format("http://%s/%s",
												this.ipAddress, path), false,
								4,
								3000)
						.then(new StatusResponseMapper(this.httpClient,
								false))
						.subscribe(
								new Task.ResultCallback() {
									@Override
									public void onResult(Object result,
											Exception ex) {
										// The handle is cleared before recursing; otherwise the
										// busy check would block the next send.
										settingSubscription = null;
										sendNextSetting();
									}
								});
			}
		}
	}

	/**
	 * One queued write: the setting key and value that fill the setting path.
	 */
	static final class Setting {
		int key;
		int value;

		Setting(int key, int value) {
			this.key = key;
			this.value = value;
		}
	}

}
