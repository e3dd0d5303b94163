/*
 * Declares a closable source that hands out a Scheduler, a DeviceSearch and a Loader, and opens
 * PlaybackControls from a Reply and a listener.
 */
package app.core;

public interface ByteSource {
    void close();

    Scheduler getMetadata();

    DeviceSearch getTrackInfo();

    Loader getFormat();

    PlaybackControls openSegment(Reply reply, ApiSession.Listener listener);
}
