package app.core;

import java.util.List;

/**
 * One listing of a camera's video files: the camera, its clock at listing time (offset, Long.MAX_VALUE
 * while unknown), the wall-clock time of the listing and the files.
 */
public final class FrameData {
    public final String cameraUid;
    public final long offset;
    public final long time;
    public final List<CachedFile> files;

    public FrameData(String cameraUid, long offset, long time, List<CachedFile> files) {
        this.cameraUid = cameraUid;
        this.offset = offset;
        this.time = time;
        this.files = files;
    }
}
