package app.core;

import java.util.List;

/**
 * A media file as the video and file lists see it: a local file ({@link LocalFile}), a remote or
 * camera entry ({@link RemoteFileEntry}, {@link CachedFile}) or a name-only placeholder
 * ({@link DrawableFactory}) that is swapped for the same-named file of a store.
 */
public interface CacheSource {
    /** True for a file that can be read on this device (a local file). */
    boolean isReadable();

    boolean exists();

    long lastModified();

    long length();

    String getName();

    /** True for a placeholder that stands for a file to be looked up by name. */
    boolean isArchive();

    boolean isSeekable();

    boolean isVirtual();

    boolean isFolder();

    List<CacheSource> listChildren(boolean includeFolders);

    String toUri();
}
