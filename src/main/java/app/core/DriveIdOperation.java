/*
 * Sends a pause request carrying a Drive resource's ID to the remote service, and reports the
 * reply through a metadata-buffer callback that wraps the caller's result holder.
 */
package app.core;

import com.google.android.gms.drive.DriveResource;

final class DriveIdOperation extends DriveOperation2 {
   private final DriveResource driveResource;

   DriveIdOperation(ClientContext mapView, DriveResource driveResource) {
      super();
      this.driveResource = driveResource;
   }

   @Override
   public final void doExecute(ApiDefinition.Client apiClient, ResultHolder2 metadataBufferHolder) {
      // Both casts require a ClientHolder whose client is a RemoteServiceApi.
      ClientHolder holder = (ClientHolder)apiClient;
      RemoteServiceApi client = (RemoteServiceApi)holder.getClient();
      ((RemoteServiceApi)client).pauseSession(new PauseRequest(driveResource.getDriveId()), new MetadataBufferCallback(((ResultHolder2)metadataBufferHolder)));
   }
}
