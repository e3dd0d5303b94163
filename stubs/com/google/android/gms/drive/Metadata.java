// Stand-in for Google Drive (com.google.android.gms.drive.Metadata), which no registry serves: the
// title and size of a stand-in Drive file (see Drive).
package com.google.android.gms.drive;

public final class Metadata {
    private final String title;
    private final long fileSize;

    Metadata(String title, long fileSize) {
        this.title = title;
        this.fileSize = fileSize;
    }

    public String getTitle() {
        return this.title;
    }

    public long getFileSize() {
        return this.fileSize;
    }
}
