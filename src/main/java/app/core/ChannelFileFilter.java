package app.core;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the directories of a session's later fragments, named "resume_" and the fragment
 * index, e.g. "resume_2".
 */
public final class ChannelFileFilter implements FileFilter {
    private static final String PREFIX = "resume_";

    @Override
    public final boolean accept(File file) {
        return file.isDirectory() && parseIndex(file.getName()) != Integer.MAX_VALUE;
    }

    /**
     * The fragment index of a "resume_" name, or Integer.MAX_VALUE when the name has none.
     */
    public static int parseIndex(String name) {
        if (name == null || !name.startsWith(PREFIX)) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(name.substring(PREFIX.length()));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
