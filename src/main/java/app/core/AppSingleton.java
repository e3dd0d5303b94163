/*
 * Builds and publishes the single application container. initialize(context) constructs a new
 * instance and stores it in a static field, which getInstance() returns and which is null until
 * the first call. The constructor registers writer and reader pairs on two mappers obtained from
 * getFileHelper().createResult(), passes the first mapper to a method found by reflection, and
 * installs a scheduler. It then initializes settings, the recorder and several services in a fixed
 * order and checks external storage. A static initializer makes one attempt to load a native
 * library when the class is loaded, and isNativeLoaded() reports whether it succeeded.
 */
package app.core;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;

import lombok.SneakyThrows;

public final class AppSingleton extends AppContainer {
	/**
	 * Starts false and becomes true only in checkStorage once the sessions directory is found.
	 * Nothing here resets it, so onStorageAvailable fires at most once per instance through
	 * checkStorage.
	 */
	public boolean storageAvailable;
	/**
	 * Replaced on every initialize() call, and cleared only when the currently published instance
	 * is finalized.
	 */
	private static AppSingleton instance = null;
	/**
	 * Written only by the static initializer, so it reflects the single load attempt made when the
	 * class was initialized.
	 */
	private static boolean nativeLoaded = false;

	@Override
	protected final void finalize() throws Throwable {
		// The finally block makes the superclass finalizer run even if stopRecording throws.
		try {
			if (instance != null) {
				// An instance that initialize() replaced is finalized later and must not stop and clear
				// its successor.
				if (instance != this) return;
				// The recorder is stopped before the static reference is cleared, so no recording
				// is left running for an instance that getInstance() no longer returns.
				instance.recorder.stopRecording();
				instance = null;
			}

		} finally {
			super.finalize();
		}
	}

	/**
	 * Lets the constructor rethrow the unwrapped Throwable from the reflective call below without
	 * declaring it.
	 */
	@SneakyThrows
	private AppSingleton(@NonNull Context context) {
		super(context);

		final BaseClient httpApi = getFileHelper();
		// The geocoder receives this instance while it is still being constructed.
		httpApi.geocoder = new LocationSearchSource(this);
		// Each type is keyed by its class, with a writer in serializers and a reader in
		// deserializers, so the mapper can both write and read that type.
		BaseMapper mapper = httpApi.createResult();
		mapper.serializers.put(HomecallModels.Channel.class, new HomecallModels.ChannelWriter());
		mapper.deserializers.put(HomecallModels.Channel.class, new HomecallModels.ChannelReader());
		mapper.serializers.put(HomecallModels.HomecallRequest.class, new HomecallModels.HomecallRequestWriter());
		mapper.deserializers.put(HomecallModels.HomecallRequest.class, new HomecallModels.HomecallRequestReader());
		mapper.serializers.put(HomecallModels.HomecallResponse.class, new HomecallModels.HomecallResponseWriter());
		mapper.deserializers.put(HomecallModels.HomecallResponse.class, new HomecallModels.HomecallResponseReader());
		mapper.serializers.put(HomecallModels.Result.class, new HomecallModels.ResultWriter());
		mapper.deserializers.put(HomecallModels.Result.class, new HomecallModels.ResultReader());
		mapper.serializers.put(ApiResult.RegistrationRequest.class, new ApiResult.RegistrationRequestWriter());
		mapper.deserializers.put(ApiResult.RegistrationRequest.class, new ApiResult.RegistrationRequestReader());
		mapper.serializers.put(ApiResult.LoginRequest.class, new ApiResult.LoginRequestWriter());
		mapper.deserializers.put(ApiResult.LoginRequest.class, new ApiResult.LoginRequestReader());
		mapper.serializers.put(ApiResult.LanguageEmailRequest.class, new ApiResult.LanguageEmailRequestWriter());
		mapper.deserializers.put(ApiResult.LanguageEmailRequest.class, new ApiResult.LanguageEmailRequestReader());
		mapper.serializers.put(ApiResult.StatusResponse.class, new ApiResult.StatusResponseWriter());
		mapper.deserializers.put(ApiResult.StatusResponse.class, new ApiResult.StatusResponseReader());
		mapper.serializers.put(ApiResult.LocalizedString.class, new ApiResult.LocalizedStringWriter());
		mapper.deserializers.put(ApiResult.LocalizedString.class, new ApiResult.LocalizedStringReader());
		mapper.serializers.put(ApiResult.Campaign.class, new ApiResult.CampaignWriter());
		mapper.deserializers.put(ApiResult.Campaign.class, new ApiResult.CampaignReader());
		mapper.serializers.put(ApiResult.CampaignsResponse.class, new ApiResult.CampaignsResponseWriter());
		mapper.deserializers.put(ApiResult.CampaignsResponse.class, new ApiResult.CampaignsResponseReader());
		mapper.serializers.put(ApiResult.Product.class, new ApiResult.ProductWriter());
		mapper.deserializers.put(ApiResult.Product.class, new ApiResult.ProductReader());
		mapper.serializers.put(ApiResult.ProductsResponse.class, new ApiResult.ProductsResponseWriter());
		mapper.deserializers.put(ApiResult.ProductsResponse.class, new ApiResult.ProductsResponseReader());
		// These response types are registered on one side only. TrackWrapper can be written but
		// has no reader here, and the payload and result types can be read but have no writer.
		mapper.serializers.put(ApiResponses.TrackWrapper.class, new ApiResponses.TrackWrapperSerializer((byte) 0));
		mapper.deserializers.put(ApiResponses.TagsPayload.class, new ApiResponses.TagsDeserializer((byte) 0));
		mapper.deserializers.put(ApiResponses.TracksPayload.class, new ApiResponses.TracksDeserializer((byte) 0));
		mapper.deserializers.put(ApiResponses.TrackPayload.class, new ApiResponses.TrackWrapperDeserializer((byte) 0));
		mapper.deserializers.put(ApiResponses.TrackResult.class, new ApiResponses.TrackResultDeserializer((byte) 0));
		// hands the mapper to a class that is resolved at runtime
		try {
			Object[] args = new Object[] { mapper };
			// The method is static because invoke receives a null target. The mapper is its only
			// argument.
			Method setMapper = ((Class<?>) ClassLoaderHelper.loadClass(137, 4, '\0')).getMethod("\u0971", BaseMapper.class);
			setMapper.invoke(null, args);
		} catch (Throwable e) {
			// Method.invoke wraps an exception thrown by the target in InvocationTargetException.
			// Rethrowing the cause surfaces the target's own exception. Lookup or access failures
			// have no cause and are rethrown as they are.
			Throwable cause = e.getCause();
			if (cause != null) {
				throw cause;
			}
			throw e;
		}
		// These device, session, marker and selector types are registered after the hand-off
		// above.
		mapper.serializers.put(ChannelMap.class, new ChannelMap.ChannelMapWriter());
		mapper.deserializers.put(ChannelMap.class, new ChannelMap.ChannelMapParser());
		mapper.serializers.put(DeviceInfo.class, new DeviceInfo.DeviceWriter());
		mapper.deserializers.put(DeviceInfo.class, new DeviceInfo.DeviceReader());
		mapper.serializers.put(DeviceList.class, new DeviceList.DeviceListWriter());
		mapper.deserializers.put(DeviceList.class, new DeviceList.DeviceListReader());
		mapper.serializers.put(Session3.class, new Session3.Session3Writer());
		mapper.serializers.put(Session2.class, new Session2.SessionSerializer());
		mapper.serializers.put(ProgramItem.class, new ProgramItem.Serializer());
		mapper.serializers.put(SessionInfo.class, new SessionInfo.Writer2());
		mapper.serializers.put(FileNameResolver.class, new FileNameResolver.Writer());
		mapper.serializers.put(TrapLine.class, new TrapLine.TrapLineWriter());
		mapper.serializers.put(Trap.class, new Trap.TrapWriter());
		mapper.serializers.put(Marker.class, new Marker.Writer());
		mapper.serializers.put(TrackSelection.class, new TrackSelection.TrackSelectionWriter());
		mapper.serializers.put(DeviceChannel.class, new DeviceChannel.DeviceChannelWriter());
		mapper.serializers.put(ChannelSelectorList.class, new ChannelSelectorList.Writer());
		mapper.deserializers.put(Session3.class, new Session3.Session3Reader());
		mapper.deserializers.put(Session2.class, new Session2.SessionDeserializer());
		mapper.deserializers.put(ProgramItem.class, new ProgramItem.Deserializer());
		mapper.deserializers.put(SessionInfo.class, new SessionInfo.Reader2());
		mapper.deserializers.put(FileNameResolver.class, new FileNameResolver.Reader());
		mapper.deserializers.put(TrapLine.class, new TrapLine.TrapLineParser());
		mapper.deserializers.put(Trap.class, new Trap.TrapParser());
		// TagEntry registers its reader before its writer. Because the puts use different maps and
		// keys, the order does not change the result.
		mapper.deserializers.put(TagEntry.class, new TagEntry.Reader());
		mapper.serializers.put(TagEntry.class, new TagEntry.Writer());
		mapper.deserializers.put(Marker.class, new Marker.Reader());
		mapper.deserializers.put(TrackSelection.class, new TrackSelection.TrackSelectionParser());
		mapper.deserializers.put(DeviceChannel.class, new DeviceChannel.DeviceChannelReader());
		mapper.deserializers.put(ChannelSelectorList.class, new ChannelSelectorList.Reader());

		// Replaces the executors on httpApi.components with a Scheduler built from those same
		// components' settings and named after SignInRequestManager's simple class name.
		httpApi.components.executors = new app.core.Scheduler(httpApi.components.settings, true,
				SignInRequestManager.class.getSimpleName(), false);

		// A second, separate getFileHelper().createResult() call provides the mapper for gauge,
		// export, channel, device and profile types.
		mapper = getFileHelper().createResult();
		mapper.serializers.put(GaugeConfig.class, new GaugeConfig.Writer2());
		mapper.serializers.put(ExportQueue.class, new ExportQueue.ExportQueueWriter());
		mapper.serializers.put(RecordingSession2.class, new RecordingSession2.SessionSerializer());
		mapper.serializers.put(EntryStore.class, new EntryStore.EntryStoreWriter());
		mapper.serializers.put(DownloadTask.class, new DownloadTask.DownloadTaskSerializer());
		mapper.serializers.put(GaugeList.class, new GaugeList.Writer2());
		mapper.serializers.put(DeviceSettings.class, new DeviceSettings.Serializer());
		mapper.serializers.put(PendingRequest.class, new PendingRequest.DeviceProfileSerializer());
		mapper.serializers.put(ChannelState.class, new ChannelState.ChannelSetWriter());
		mapper.serializers.put(ChannelConfig.class, new ChannelConfig.Writer2());
		mapper.serializers.put(DeviceInfo2.class, new DeviceInfo2.DeviceInfo2Serializer());
		mapper.serializers.put(ChannelRegistry.class, new ChannelRegistry.ChannelRegistryWriter());
		mapper.serializers.put(VehicleProfileStore.class, new VehicleProfileStore.ProfileWriter());
		mapper.serializers.put(InfoRecord.class, new InfoRecord.Writer());
		mapper.serializers.put(ChannelConfig2.class, new ChannelConfig2.ChannelConfigWriter());
		mapper.deserializers.put(GaugeConfig.class, new GaugeConfig.Reader2());
		mapper.deserializers.put(ExportQueue.class, new ExportQueue.ExportQueueReader());
		mapper.deserializers.put(RecordingSession2.class, new RecordingSession2.SessionDeserializer());
		mapper.deserializers.put(EntryStore.class, new EntryStore.EntryStoreReader());
		mapper.deserializers.put(DownloadTask.class, new DownloadTask.DownloadTaskDeserializer());
		mapper.deserializers.put(GaugeList.class, new GaugeList.Reader2());
		mapper.deserializers.put(DeviceSettings.class, new DeviceSettings.Deserializer());
		mapper.deserializers.put(PendingRequest.class, new PendingRequest.DeviceProfileDeserializer());
		mapper.deserializers.put(ChannelState.class, new ChannelState.ChannelSetReader());
		mapper.deserializers.put(ChannelConfig.class, new ChannelConfig.Reader2());
		mapper.deserializers.put(DeviceInfo2.class, new DeviceInfo2.DeviceInfo2Deserializer());
		mapper.deserializers.put(ChannelRegistry.class, new ChannelRegistry.ChannelRegistryReader());
		mapper.deserializers.put(VehicleProfileStore.class, new VehicleProfileStore.ProfileReader());
		mapper.deserializers.put(InfoRecord.class, new InfoRecord.Reader());
		mapper.deserializers.put(ChannelConfig2.class, new ChannelConfig2.ChannelConfigReader());

		// Settings are initialized and their persisted values loaded before the recorder and any
		// service below is started.
		settings.initialize();
		settings.loadPersistent();
		recorder.initialize(context);
		getLogSessionManager().start();
		getNetworkClient().start();
		getDataRegistry().start();
		getBillingClient().start();
		getNotifier().start();
		// Persisted stats are loaded only after all services have started.
		stats.loadPersistent();
		// Runs inside the constructor, so storage is detected once at startup. Callers can invoke
		// it again later to retry.
		checkStorage();

		// Applied last, after settings and services are in place.
		DisplayUtil.Initializer.apply(prefs);
	}

	/**
	 * Returns at once when storageAvailable is already true. Otherwise all four checks must pass:
	 * media mounted, a primary FileStore found, its sessions directory not null, and that
	 * directory existing as a directory. For example, if the media is mounted but the sessions
	 * directory is missing, the flag stays false, onStorageAvailable is not called, and a later
	 * call checks again.
	 */
	public final void checkStorage() {
		if (!storageAvailable) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				final app.core.FileStore fileStore = StorageLocator.findPrimary(context);
				// The null check on getSessionsDir() comes first so that exists() and
				// isDirectory() are never called on null.
				if (fileStore != null && fileStore.getSessionsDir() != null && fileStore.getSessionsDir().exists() && fileStore.getSessionsDir().isDirectory()) {
					storageAvailable = true;
					onStorageAvailable();
				}
			}
		}
	}

	/**
	 * True only if System.loadLibrary returned normally in the static initializer.
	 */
	public static boolean isNativeLoaded() {
		return nativeLoaded;
	}

	/**
	 * Null before initialize() has run and after the published instance is finalized.
	 */
	public static @Nullable AppSingleton getInstance() {
		return instance;
	}

	static {
		// Runs once, when the class is initialized, before any instance can exist.
		try {
			System.loadLibrary("ValriNiaEngine");
			// Reached only if loadLibrary did not throw. An UnsatisfiedLinkError skips this
			// assignment.
			nativeLoaded = true;

		} catch (UnsatisfiedLinkError e) {
			// nativeLoaded stays false
		}
	}

	/**
	 * The assignment happens only after the constructor returns, so a constructor that throws
	 * leaves the previous instance published. A replaced instance keeps its services until it is
	 * finalized, and the guard in finalize stops it from clearing its successor.
	 */
	public static void initialize(@NonNull Context context) {
		instance = new AppSingleton(context);
	}

}
