package app.core;

/**
 * Container of an exported or imported video file; None for outputs that are no video.
 */
public enum VideoFormat {
    None,
    MP4,
    MOV,
    Other,
}
