package app.core;

/**
 * One clip of a video export: the part of a video file that covers the exported time. startSeconds
 * is where the part begins in the file, startTime where it begins on the session's time line, both
 * in seconds.
 */
public final class ClipSegment {
    public final CacheSource videoFile;
    public final double startSeconds;
    public final double duration;
    public final double startTime;
    public final int rotation;
    /**
     * The video was recorded upside down (Span.visible, which the player shows turned by 180).
     */
    public final boolean mirrored;
    /**
     * A second (picture-in-picture) clip, which an encoder of one stream leaves out.
     */
    public final boolean excluded;

    public ClipSegment(CacheSource videoFile, double startSeconds, double duration, double startTime, int rotation, boolean mirrored, boolean excluded) {
        this.videoFile = videoFile;
        this.startSeconds = startSeconds;
        this.duration = duration;
        this.startTime = startTime;
        this.rotation = rotation;
        this.mirrored = mirrored;
        this.excluded = excluded;
    }
}
