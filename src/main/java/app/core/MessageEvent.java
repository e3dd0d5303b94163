package app.core;

/**
 * Report of one video file that belongs to a session: recorded by the phone or a camera, found
 * in camera telemetry, or synchronized by hand. The session's writer turns it into a MediaRecord,
 * which copies every field but duration, targetFileSize and isFlipped. Times are epoch
 * milliseconds, Long.MAX_VALUE while unknown.
 */
public final class MessageEvent {
    public String cameraUid;
    public int videoChannelId;
    public String cameraFolder;
    public String filename;
    /**
     * Set while filename is only a placeholder ("unresolved_...") that is to be matched with the
     * camera's file later.
     */
    public boolean needsResolving;
    public long fileSize;
    public long createdTimestamp = Long.MAX_VALUE;
    public long startTimestamp = Long.MAX_VALUE;
    public long cameraStartTimestamp = Long.MAX_VALUE;
    public long systemStartTimestamp = Long.MAX_VALUE;
    public int rotation;
    public String previousChapterFilename;
    public String garminUuid;
    public long duration;
    public long targetFileSize;
    public boolean isFlipped;
}
