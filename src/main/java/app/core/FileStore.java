package app.core;

import java.io.File;

public interface FileStore {
    String  resolvePath   (AppContext appContext, boolean absolute);
    String  getRootPath   ();
    boolean  isReady      ();
    String  getId         ();

    File getTempDir      ();
    File getLogDir       ();
    File getCacheDir     ();
    File getMediaDir     ();
    File getTrackDir     ();
    File getDataDir();

    File getCrashDir();
    File getBackupDir    ();
    File getExportDir    ();
    File getPhotoDir     ();
    File getSettingsDir  ();
    File getStatsDir     ();
    File getUploadDir    ();

    /**
     * Only the video and thumbnail directories come with a has-check, unlike the other
     * directories.
     */
    boolean hasVideoDir ();
    File    getVideoDir ();
    boolean hasThumbDir ();
    File    getThumbDir ();
}
