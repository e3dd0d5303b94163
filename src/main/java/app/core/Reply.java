package app.core;

import java.util.List;

/**
 * A connected action camera as its camera session (CameraFeature) drives it: recording, preview
 * stream, media list and settings. RemoteMediaPlayer implements it.
 */
public interface Reply {
    /** The camera's stream state. */
    enum State {
        NR,
        BUSY
    }

    /** Told when the camera is gone. */
    interface ReplyListener {
        void onReset();
    }

    String getMacAddress();

    String getModelName();

    String getWifiName();

    void setListener(ReplyListener listener);

    /** The options of one setting ("resolution", "fps", ...), or null. */
    FileHierarchy getHierarchy(String code);

    /** Applies a setting option. */
    void select(Identifiable option);

    void close();

    /** Puts the camera to sleep. */
    Task<Boolean> resetPlayback();

    boolean isActive();

    boolean isPrepared();

    /** Starts (true) or stops (false) recording. */
    Task<Boolean> stop(boolean start, boolean wait);

    State getState();

    /** Switches the camera to its video mode. */
    Task<Boolean> pause(boolean wait);

    double getProgress();

    double getRate();

    boolean isDone();

    /** The camera clock in milliseconds, or Long.MAX_VALUE while unknown. */
    long getOffset();

    /** Opens the camera's media server. */
    Task<Boolean> whenReady();

    boolean isLoading();

    /** Closes the camera's media server. */
    void detach();

    boolean isEnded();

    boolean isError();

    /** Lists the camera's video files. */
    Task<List<CachedFile>> fetchMetadata(String mediaId);

    /** Reads duration and size of one video file into the state. */
    Task<ViewportState> upload(ViewportState state, CachedFile file);

    /** Turns the preview stream on or off. */
    Task<Boolean> setAttached(boolean enabled);

    /** Builds the preview pipeline that feeds the given decoder. */
    Pausable createPlayback(Pausable decoder);
}
