package app.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the storage locations of the app: the primary one on the device's external storage, and
 * (filled by the caller) the mounted secondary volumes.
 */
public final class StorageLocator {
    public final Context context;
    public FileStore primary;
    public final List<FileStore> stores = new ArrayList<FileStore>();

    public StorageLocator(Context context) {
        this.context = context;
    }

    /**
     * The app's directories on the primary external storage, or null when that storage is not
     * mounted.
     */
    public static FileStore findPrimary(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File files = context.getExternalFilesDir(null);
        File cache = context.getExternalCacheDir();
        if (files == null || cache == null) {
            return null;
        }
        return new ExportLocations(files, cache, context.getCacheDir(),
                new File(new File(files, Environment.DIRECTORY_MOVIES), "LapTimer"),
                Environment.getExternalStorageDirectory(), true, false, 0);
    }
}
