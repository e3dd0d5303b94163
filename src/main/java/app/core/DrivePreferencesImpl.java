/*
 * Reads and writes Drive file upload preferences by handing operation objects to the API client.
 * The read is passed to enqueue and the write to execute. Each call returns a PendingResult from
 * the client.
 */
package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DrivePreferencesApi;
import com.google.android.gms.drive.FileUploadPreferences;

@Deprecated
public final class DrivePreferencesImpl implements DrivePreferencesApi {

    @Override
    public final PendingResult<FileUploadPreferencesResult> getFileUploadPreferences(final ApiClient3 googleApiClient) {
        return googleApiClient.enqueue(new FetchPreferencesOperation(this, googleApiClient));
    }

    @Override
    public final PendingResult<Status> setFileUploadPreferences(final ApiClient3 googleApiClient, final FileUploadPreferences fileUploadPreferences) {
        // Only the DriveContents2 implementation is accepted; any other value, including null,
        // throws here before anything reaches the client.
        if (!(fileUploadPreferences instanceof DriveContents2)) {
            throw new IllegalArgumentException("Invalid preference value");
        }
        return googleApiClient.execute(new SetPreferencesOperation(this, googleApiClient, (DriveContents2) fileUploadPreferences));
    }
}
