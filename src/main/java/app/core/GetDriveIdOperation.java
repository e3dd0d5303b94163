/*
 * Answers with the client's Drive id wrapped in an AppFolderResult, or with a failure status of
 * code 10 when the client has none.
 */
package app.core;

import com.google.android.gms.common.api.Status;

final class GetDriveIdOperation extends DriveOperation2 {
    GetDriveIdOperation(ClientContext clientContext) {
    }

    @Override
    public final void run(ClientApi.ApiClient apiClient, ResultHolder2 resultHolder) {
        ClientHolder clientInstance = (ClientHolder) apiClient;
        // A null id is the only failure path.
        if (clientInstance.getDriveId() == null) {
            resultHolder.setFailure(new CameraResult(new Status(10, "Drive#SCOPE_FILE must be requested")));
        } else {
            resultHolder.setResult(new AppFolderResult(clientInstance.getDriveId()));
        }
    }
}
