package app.core;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the session directories in the sessions root (every directory there holds one session).
 */
public final class SessionFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        return file.isDirectory();
    }
}
