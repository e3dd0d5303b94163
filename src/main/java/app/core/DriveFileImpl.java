/*
 * Drive file handle that opens its contents through ApiClient3. open checks the mode, wraps a
 * registered progress listener in a DownloadProgressForwarder when one is given, and queues an
 * OpenContentsOperation with perform, returning its pending result.
 */
package app.core;

import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;

public final class DriveFileImpl extends RegistrationHolder implements DriveFile {
    public DriveFileImpl(DriveId id) {
        super(id);
    }

    @Override
    public final PendingResult<DriveApi.DriveContentsResult> open(ApiClient3 apiClient3, int mode, DriveFile.DownloadProgressListener progressListener) {
        // Only these three mode values pass; any other value throws before any listener is
        // registered with the client.
        if (mode == 0x10000000 || mode == 0x20000000 || mode == 0x30000000) {
            DownloadProgressForwarder forwarder = progressListener == null ? null : new DownloadProgressForwarder(apiClient3.registerListener(progressListener));
            return apiClient3.perform(new OpenContentsOperation(this, apiClient3, mode, forwarder));
        } else {
            throw new IllegalArgumentException("Invalid mode provided.");
        }
    }
}
