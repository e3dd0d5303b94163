package app.core;

import java.io.File;

public final class StorageLocation implements FileStore {

    public final ApiSession dataSource;

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final boolean isReadable() {
        return true;
    }

    @Override
    public final boolean isRemote() {
        return false;
    }

    @Override
    public final File getBaseDir() {
        return null;
    }

    @Override
    public final File getTempDir() {
        return null;
    }

    @Override
    public final File getExternalDir() {
        return null;
    }

    @Override
    public final File getBackupDir() {
        return null;
    }

    @Override
    public final File getLogDir() {
        return null;
    }

    @Override
    public final File getDownloadDir() {
        return null;
    }

    @Override
    public final File getMediaDir() {
        return null;
    }

    @Override
    public final File getThumbDir() {
        return null;
    }

    @Override
    public final File getIndexDir() {
        return null;
    }

    @Override
    public final File getSessionDir() {
        return null;
    }

    @Override
    public final File getSubtitleDir() {
        return null;
    }

    @Override
    public final File getLicenseDir() {
        return null;
    }

    @Override
    public final File getKeyDir() {
        return null;
    }

    @Override
    public final File getCrashDir() {
        return null;
    }

    @Override
    public final File getStatsDir() {
        return null;
    }

    @Override
    public final String describe(AppContext context, boolean useDrm) {
        return context.getConfig().getValue(10, 705, "");
    }

    @Override
    public final String getSourceName() {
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
