package app.core;

import android.content.Context;

import java.io.File;

/**
 * The camera session manager of the app: besides the sessions the base class makes, it makes the
 * phone's own camera (type 300) and the action cameras reached over Wi-Fi (305, 307) or Bluetooth LE
 * (306), which need the Android context.
 */
public final class LogSessionManagerImpl extends LogSessionManager {
    private final Context context;

    public LogSessionManagerImpl(Context context, AppContext host) {
        super(host);
        this.context = context;
    }

    /**
     * Loads the camera sessions of the configured devices; their debug logs go to the logs directory
     * of the primary storage.
     */
    @Override
    public final void start() {
        FileStore store = host.findPrimaryStorageDir();
        loadSessions(store != null ? store.getLogsDir() : null);
    }

    @Override
    protected ApiSession createSession(int type, PendingRequest deviceProfile, int variant, File logDirectory) {
        if (type == 300) {
            return new CameraVideoRecorder(context, host, deviceProfile, variant);
        }
        if (type == 305 || type == 306 || type == 307) {
            return new CameraFeature(host, new TaskFactory2(context, host, deviceProfile.model.usesBluetooth), deviceProfile, variant);
        }
        return super.createSession(type, deviceProfile, variant, logDirectory);
    }
}
