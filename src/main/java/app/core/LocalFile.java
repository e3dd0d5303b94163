/*
 * Adapts a java.io.File to CacheSource. Existence, modification time, length, name and folder
 * status are read straight from the file. It always reports itself readable and seekable and never
 * an archive or virtual. listChildren wraps the visible entries in new LocalFile objects, toUri
 * prefixes the absolute path with "fs::", and equality and hashing follow the wrapped File.
 */
package app.core;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public final class LocalFile implements CacheSource {
    public final File file;

    @Override
    public final boolean isReadable() {
        return true;
    }

    public LocalFile(File file) {
        this.file = file;
    }

    @Override
    public final boolean exists() {
        return this.file.exists();
    }

    @Override
    public final long lastModified() {
        return this.file.lastModified();
    }

    @Override
    public final long length() {
        return this.file.length();
    }

    @Override
    public final String getName() {
        return this.file.getName();
    }

    @Override
    public final boolean isArchive() {
        return false;
    }

    @Override
    public final boolean isSeekable() {
        return true;
    }

    @Override
    public final boolean isVirtual() {
        return false;
    }

    @Override
    public final boolean isFolder() {
        return this.file.isDirectory();
    }

    @Override
    public final List<CacheSource> listChildren(final boolean includeFolders) {
        List<CacheSource> list;
        File[] listFiles = this.file.listFiles(new FileFilter() {
            @Override
            public final boolean accept(File file) {
                // Hidden entries are always skipped; directories are kept only when includeFolders
                // is true.
                return (includeFolders || !file.isDirectory()) && !file.isHidden();
            }
        });
        // File.listFiles gives null for a non-directory or an I/O error, and that null is passed
        // on. An empty directory gives an empty list instead.
        if (listFiles != null) {
            list = new ArrayList<>();
            for (File file : listFiles) {
                list.add(new LocalFile(file));
            }
        } else {
            list = null;
        }
        return list;
    }

    @Override
    public final String toUri() {
        StringBuilder stringBuilder = new StringBuilder("fs::");
        stringBuilder.append(this.file.getAbsolutePath());
        return stringBuilder.toString();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // An exact class match is required, so only another LocalFile over an equal File compares
        // equal.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return this.file.equals(((LocalFile) obj).file);
    }

    @Override
    public final int hashCode() {
        return this.file.hashCode();
    }
}
