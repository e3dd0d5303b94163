package app.core;

import java.io.File;

/**
 * Reads back the file references that the file browser hands around: the uri form of a
 * CacheSource (LocalFile.toUri, "fs::" and the absolute path) or a plain path.
 */
public final class FilePaths {
    private FilePaths() {
    }

    public static CacheSource parse(String uri) {
        if (uri == null) {
            return null;
        }
        String path = uri.startsWith("fs::") ? uri.substring(4) : uri;
        return path.isEmpty() ? null : new LocalFile(new File(path));
    }
}
