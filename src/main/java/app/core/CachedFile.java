/*
 * Describes a remote file whose metadata is already known, reporting fixed capabilities plus the
 * stored size and modification time. It is never readable or seekable, always reports that it
 * exists and that it is pending, and its identity for equality and hashing rests on the name,
 * digest and content id only.
 */
package app.core;

public final class CachedFile extends RemoteFileEntry {
    public final String contentId;
    public final String digest;
    public final String label;
    /**
     * Package-private, unlike the other fields; code outside the package reads it only through
     * length().
     */
    final long sizeBytes;
    public final long modifiedTime;

    public CachedFile(String contentId, String label, String path, String name, String mimeType, String digest, String source,
                      long sizeBytes, long modifiedTime) {
        super(path, name, mimeType, source);
        this.contentId = contentId;
        this.label = label;
        this.digest = digest;
        this.sizeBytes = sizeBytes;
        this.modifiedTime = modifiedTime;
    }

    /**
     * Fixed answer for every instance, whatever its digest or size, so callers cannot read or seek
     * content through this entry.
     */
    @Override
    public final boolean isReadable() {
        return false;
    }

    @Override
    public final boolean isSeekable() {
        return false;
    }

    @Override
    public final boolean exists() {
        return true;
    }

    @Override
    public final long lastModified() {
        return this.modifiedTime;
    }

    @Override
    public final long length() {
        return this.sizeBytes;
    }

    /**
     * Always pending, so any caller checking this flag treats the entry as not yet fully
     * available.
     */
    @Override
    public final boolean isPending() {
        return true;
    }

    /**
     * Requires the exact same runtime class, then compares name, digest and contentId in that
     * order and stops at the first mismatch. Two nulls count as equal and a single null as
     * unequal. Label, sizeBytes, modifiedTime and the other inherited values are not compared, so
     * two entries differing only in size are equal.
     */
    @Override
    public final boolean equals(Object other) {
        boolean same = true;
        if (other != this) {
            if (other == null || other.getClass() != getClass()) {
                return false;
            }
            CachedFile cachedFile = (CachedFile) other;
            if (this.name != null && cachedFile.name != null) {
                same = this.name.equals(cachedFile.name);
            } else if (this.name == null && cachedFile.name == null) {
                same = true;
            } else {
                same = false;
            }
            if (!same) {
                return false;
            }
            if (this.digest != null && cachedFile.digest != null) {
                same = this.digest.equals(cachedFile.digest);
            } else if (this.digest == null && cachedFile.digest == null) {
                same = true;
            } else {
                same = false;
            }
            if (!same) {
                return false;
            }
            if (this.contentId != null && cachedFile.contentId != null) {
                same = this.contentId.equals(cachedFile.contentId);
            } else if (this.contentId == null && cachedFile.contentId == null) {
                same = true;
            } else {
                same = false;
            }
            if (!same) {
                return false;
            }
        }
        return true;
    }

    /**
     * Folds the same three fields that equals compares, in the same order, so equal entries get
     * equal hashes.
     */
    @Override
    public final int hashCode() {
        int hash = Hasher.hash(this.name);
        return Hasher.combine(Hasher.combine(hash, this.digest), this.contentId);
    }
}
