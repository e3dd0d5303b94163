package app.core;

import java.io.File;
import java.io.IOException;

/**
 * File path checks.
 */
public final class PathUtils {
    private PathUtils() {
    }

    /**
     * True when file is dir itself or lies somewhere below it, compared by canonical paths.
     */
    public static boolean isWithin(File file, File dir) {
        if (file == null || dir == null) {
            return false;
        }
        try {
            String path = file.getCanonicalPath();
            String root = dir.getCanonicalPath();
            return path.equals(root) || path.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
