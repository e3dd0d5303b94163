package app.core;

import java.io.File;

/**
 * A storage location of the app: the directories it keeps its data in on one volume.
 */
public interface FileStore {
    String describe(AppContext ctx, boolean freeSpace);

    String getSourcePath();

    String getId();

    File getSourceFile();

    File getTargetFile();

    boolean isSessionMode();

    boolean supportsPause();

    boolean supportsCancel();

    File getVideoThumbnailsDir();

    File getImportDir();

    File getSharedFilesDir();

    File getUnfinishedExportDir();

    File getTempZipDir();

    File getLogsDir();

    File getExportsDir();

    File getJsonDir();

    File getDownloadDir();

    File getHttpDir();

    File getSessionsDir();

    File getInputDir();

    File getExamplesDir();
}
