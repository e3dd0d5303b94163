package app.core;

import java.io.File;
import java.util.List;

/**
 * The app's service locator: screens, presenters and services reach the shared state and services
 * through it. The state below is made here; AppContainer builds the services and implements the
 * getters.
 */
public abstract class AppContext {
    /** The saved-state bundles of the screens. */
    public final SavedStates savedStates;
    /** The app's settings, by key. */
    public final AppSettings settings;
    /** The settings that the format settings read their units from: the app's settings. */
    protected final AppSettings settingsSource;
    /** Usage counts kept across starts. */
    public final SessionStats stats;
    /** Connections to the devices of a live session. */
    public final ConnectionManager connectionManager;
    /** Named background threads, so a screen finds its worker again after recreation. */
    public final ThreadRegistry taskRunner;
    /** The vehicle profiles. */
    public final VehicleProfileStore profileStore;
    /** Stops the recording of the live session. */
    public final LoggerFactory recorder;
    /** The live device session of the vehicle screen. */
    public final ConnectionSession session;
    /** The device configuration; read from storage once it is available. */
    public final ParentState model;
    /** Makes the parsers of device data. */
    private final DecoderFactory decoderFactory;

    protected AppContext(SavedStates savedStates) {
        this.savedStates = savedStates;
        this.settings = new AppSettings(this);
        this.settingsSource = this.settings;
        this.stats = new SessionStats(this);
        this.connectionManager = new ConnectionManager(this);
        this.taskRunner = new ThreadRegistry(this);
        this.profileStore = new VehicleProfileStore(this);
        this.recorder = new LoggerFactory(this);
        this.session = new ConnectionSession(this);
        this.model = new ParentState(this);
        this.decoderFactory = new DecoderFactory();
    }

    public final DecoderFactory getDecoderFactory() {
        return decoderFactory;
    }

    /** Where the data of the connections goes: the live device session. */
    public final ConnectionSession getDataHub() {
        return session;
    }

    /**
     * Called once external storage is found to be available.
     */
    protected void onStorageAvailable() {
        // The device settings and vehicle profiles live in the app's JSON directory on that
        // storage.
        FileStore store = findPrimaryStorageDir();
        if (store != null && store.getJsonDir() != null) {
            model.refresh();
            // The camera sessions are made from the device settings just read.
            getLogSessionManager().start();
            // The download queue (its workers, then its entries) is kept there too.
            getBillingClient().pause();
            getBillingClient().resume();
            getFileHelper().helper.rootDir = store.getSessionsDir();
            getFileHelper().listeners.load(new File(store.getJsonDir(), "tracks.json"));
            profileStore.storageDir = store.getJsonDir();
            profileStore.load(VehicleProfileStore.storageFile(profileStore.storageDir));
        }
    }

    /** The format settings: the app's strings by table and id. */
    public abstract FormatSettings2 getPrefs();

    public abstract FileSelector createPlayer(boolean useHardware);

    public abstract AssetSessionLoader getSyncManager();

    /** The licence state, resolved at run time. */
    public abstract Object getCoreObject();

    public abstract ServiceControllerBase getBillingClient();

    public abstract BaseClient getFileHelper();

    public abstract FileHandlerFactory getDatabase();

    public abstract File getFilesDirectory();

    public abstract Tracker getNetworkClient();

    public abstract String getLanguageCode();

    public abstract String getCountryCode();

    public abstract String getDeviceBrand();

    /** The phone's model name. */
    public final String getModel() {
        return android.os.Build.MODEL;
    }

    public abstract BaseConnector getNotifier();

    public abstract FileCopier getNoopLogger();

    public abstract BluetoothFactory getAudioHelper();

    public abstract PermissionRequest getTimerProvider();

    public abstract LogSessionManager getLogSessionManager();

    public abstract AccountSettings getAccountSettings();

    public abstract ImageSourceFactory getImageSourceFactory();

    public abstract LocaleFormatter getLocaleFormatter();

    public abstract HttpClient createTrackSession(Scheduler scheduler, int connectTimeoutMs, int readTimeoutMs);

    public abstract AbstractThumbnailCache getAnalyticsTracker();

    public abstract Prefs createNamedStore(String name);

    public abstract Prefs createTextFileWriter(String name);

    public abstract ChartStyle createSessionRecorder();

    public abstract KeyValueStore createEmptyBundleHolder();

    public abstract WakeLock createNamedFileWriter(String name);

    public abstract FileStore findPrimaryStorageDir();

    public abstract List<FileStore> listStorageDirs();

    public abstract TaskHandler getAppState();

    public abstract ReverseGeocoder getLocationProvider();

    public abstract RemoteApi getDataRegistry();

    public abstract LocationSource getSensorHub();
}
