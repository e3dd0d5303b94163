// Stand-in for Google Drive (com.google.android.gms.drive.DriveContents), which no registry serves:
// the opened contents of a stand-in Drive file (see Drive).
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DriveContents {
    private final File file;
    private InputStream in;

    DriveContents(File file) {
        this.file = file;
    }

    public synchronized InputStream getInputStream() {
        if (this.in == null) {
            try {
                this.in = new FileInputStream(this.file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return this.in;
    }

    synchronized void discard() {
        if (this.in != null) {
            try {
                this.in.close();
            } catch (IOException ignored) {
            }
            this.in = null;
        }
    }
}
