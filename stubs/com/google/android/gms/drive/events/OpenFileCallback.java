// Stand-in for Google Drive (com.google.android.gms.drive.events.OpenFileCallback), which no
// registry serves: told the progress and then the contents (or the error) of a file being opened.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveContents;

public abstract class OpenFileCallback {
    public abstract void onProgress(long bytesDownloaded, long bytesExpected);

    public abstract void onContents(DriveContents contents);

    public abstract void onError(Exception e);
}
