package app.core;

import java.io.File;

/**
 * Contract for a component that prepares, downloads and releases selections identified by a
 * ClipSegment.
 */
public interface FileSelector {
    void cancel();

    void uninitialize();

    VideoFormat prepare(ClipSegment selectionToken);

    ExportBase.ExportStatus download(double d, File file, int i, VideoFormat videoFormat);

    void setCallback(Painter painter);

    void release(ClipSegment selectionToken);

    boolean checkFile(File file, boolean z);

    boolean isRunning();

    boolean isReady();
}
