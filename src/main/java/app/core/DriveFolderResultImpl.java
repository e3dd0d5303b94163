/*
 * Pairs a Status with a DriveFolder as a DriveFolderResult. The getters return the constructor
 * arguments unchanged, and neither argument is checked for null.
 */
package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveFolder;

final class DriveFolderResultImpl implements DriveFolder.DriveFolderResult {
    private final Status status;
    private final DriveFolder driveFolder;

    public DriveFolderResultImpl(final Status status, final DriveFolder driveFolder) {
        super();
        this.status = status;
        this.driveFolder = driveFolder;
    }

    @Override
    public final DriveFolder getDriveFolder() {
        return this.driveFolder;
    }

    @Override
    public final Status getStatus() {
        return this.status;
    }
}
