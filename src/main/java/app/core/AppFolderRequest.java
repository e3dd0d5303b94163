/*
 * Answers an app-folder request from the connected client's stored folder id: it fails with a
 * status of code 10 when that id is null and otherwise succeeds with a result carrying the id.
 */
package app.core;

import com.google.android.gms.common.api.Status;

final class AppFolderRequest extends DriveApiCall {
   AppFolderRequest(ClientContext client) {
      super();
   }

   @Override
   public final void execute(ServiceApi.ClientHolder clientHolder, ResultCompletion callback) {
      DriveClient driveClient = (DriveClient)clientHolder;
      if(driveClient.getAppFolderId() == null) {
         callback.setError(new CameraResult(new Status(10, "Drive#SCOPE_APPFOLDER must be requested")));
      } else {
         callback.setSuccess(new AppFolderResult(driveClient.getAppFolderId()));
      }
   }
}
