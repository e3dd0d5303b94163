/*
 * FileStore backed by a remote ApiSession rather than local storage. It supports pause and cancel,
 * is not in session mode, and returns null for every file and directory getter and for its id.
 * Only the source path and description carry data, drawn from the session and from preferences.
 */
package app.core;

import java.io.File;

public final class StorageLocation implements FileStore {

    public final ApiSession dataSource;

    @Override
    public final boolean supportsPause() {
        return true;
    }

    @Override
    public final boolean supportsCancel() {
        return true;
    }

    @Override
    public final boolean isSessionMode() {
        return false;
    }

    @Override
    public final File getSourceFile() {
        return null;
    }

    @Override
    public final File getTempZipDir() {
        return null;
    }

    @Override
    public final File getTargetFile() {
        return null;
    }

    @Override
    public final File getExportsDir() {
        return null;
    }

    @Override
    public final File getLogsDir() {
        return null;
    }

    @Override
    public final File getDownloadDir() {
        return null;
    }

    @Override
    public final File getSharedFilesDir() {
        return null;
    }

    @Override
    public final File getVideoThumbnailsDir() {
        return null;
    }

    @Override
    public final File getJsonDir() {
        return null;
    }

    @Override
    public final File getSessionsDir() {
        return null;
    }

    @Override
    public final File getHttpDir() {
        return null;
    }

    @Override
    public final File getInputDir() {
        return null;
    }

    @Override
    public final File getImportDir() {
        return null;
    }

    @Override
    public final File getUnfinishedExportDir() {
        return null;
    }

    @Override
    public final File getExamplesDir() {
        return null;
    }

    /**
     * useDrm is ignored; the text comes from preferences with an empty-string default.
     */
    @Override
    public final String describe(AppContext context, boolean useDrm) {
        return context.getPrefs().getString(10, 705, "");
    }

    @Override
    public final String getSourcePath() {
        // The source path is the session's current page token, so it changes as the session pages.
        return this.dataSource.getPageToken();
    }

    @Override
    public final String getId() {
        return null;
    }

    public StorageLocation(ApiSession dataSource) {
        this.dataSource = dataSource;
    }
}
