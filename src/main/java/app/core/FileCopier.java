package app.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files and directories. Subclasses do the copy of one file and the path prefix test.
 */
public abstract class FileCopier {

    /**
     * Copies one file; returns the failure, or null when the copy succeeded.
     */
    public abstract IOException copyFile(File src, File destination);

    public abstract boolean isPrefixOf(String prefix, String fullPath);

    public final void copy(File src, File destination) throws CopyException {
        // A directory is copied with everything in it (BackupImporter copies session folders).
        if (src.isDirectory()) {
            copyDirectory(src, destination);
            return;
        }
        IOException failure = copyFile(src, destination);
        if (failure != null) {
            throw new CopyException(failure);
        }
    }

    /**
     * Copies the directory with everything in it, creating the target directories as needed.
     */
    public final void copyDirectory(File srcDir, File destinationDir) throws CopyException {
        if (!destinationDir.isDirectory() && !destinationDir.mkdirs()) {
            throw new CopyException(new IOException("Cannot create " + destinationDir));
        }
        File[] children = srcDir.listFiles();
        if (children == null) {
            throw new CopyException(new IOException("Cannot list " + srcDir));
        }
        for (File child : children) {
            File target = new File(destinationDir, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target);
            } else {
                copy(child, target);
            }
        }
    }

    /**
     * Whether the file lies inside the directory, by their canonical paths.
     */
    public final boolean isWithin(File directory, File file) {
        try {
            String dir = directory.getCanonicalPath();
            if (!dir.endsWith(File.separator)) {
                dir = dir + File.separator;
            }
            return isPrefixOf(dir, file.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the stream to its end into the output; neither is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Copies the file's content into the output, which stays open.
     */
    public static void copy(File src, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
    }

    /**
     * A failed copy, holding the I/O failure that caused it.
     */
    public static final class CopyException extends Exception {
        public CopyException(IOException cause) {
            super(cause);
        }
    }
}
