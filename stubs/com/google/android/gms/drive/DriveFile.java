// Stand-in for Google Drive (com.google.android.gms.drive.DriveFile), which no registry serves: a
// file of the stand-in Drive (see Drive).
package com.google.android.gms.drive;

public final class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return this.driveId;
    }
}
