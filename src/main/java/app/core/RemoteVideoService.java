package app.core;

import android.os.IInterface;

/**
 * Extends IInterface, so an implementation can be exposed through a Binder.
 */
public interface RemoteVideoService extends IInterface, TagInterface {

    JsonDeserializer2<?> getStatusUpdates();
    JsonDeserializer2<?> getHistory();
    JsonDeserializer2<?> getBufferedRanges();
    JsonDeserializer<?> getMetadata();
    JsonDeserializer<?> getDebugInfo();
    JsonDeserializer<?> getAudioLevels();
    JsonDeserializer2<?> getSnapshot();
    JsonDeserializer<?> getRouteInfo();
    JsonDeserializer<?> getErrorLog();
    JsonDeserializer<?> getPlaybackState();
    JsonDeserializer2<?> getLatestFrames();
    JsonDeserializer2<?> getRecentEvents();
    JsonDeserializer2<?> getQueuedTasks();
    JsonDeserializer2<?> getPendingUploads();
    SessionInfo getSessionInfo();
    boolean isInitialized();
    boolean isConnected();
    void registerListener(DriveFileResource resource);
}
