/*
 * Holds a Drive status and the file upload preferences, and returns them through the Drive
 * preferences result interface.
 */
package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DrivePreferencesApi;
import com.google.android.gms.drive.FileUploadPreferences;

final class UploadPreferencesResult implements DrivePreferencesApi.FileUploadPreferencesResult {
    private final Status status;
    private final FileUploadPreferences preferences;

    UploadPreferencesResult(DrivePreferencesImpl drivePreferencesImpl, Status status, FileUploadPreferences fileUploadPreferences) {
        this.status = status;
        this.preferences = fileUploadPreferences;
    }

    @Override
    public final FileUploadPreferences getFileUploadPreferences() {
        // Check getStatus before using this value; it is null when the result was built for a
        // failure.
        return this.preferences;
    }

    @Override
    public final Status getStatus() {
        return this.status;
    }
}
