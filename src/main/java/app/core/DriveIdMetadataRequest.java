/*
 * Sends a remote request for one Drive resource's id, tagged with the number 1 and the context's
 * extra value. The bound service's answer goes to the completion through a CallbackAdapter.
 */
package app.core;

import com.google.android.gms.drive.DriveResource;

final class DriveIdMetadataRequest extends DriveOperation {
   private final DriveResource driveResource;
   private final DriveContext driveContext;

   DriveIdMetadataRequest(ClientContext client, ListenerHolder holder, DriveResource resource, DriveContext context) {
      super(holder);
      this.driveResource = resource;
      this.driveContext = context;
   }

   /**
    * The client holder must be a DriveClient whose service is a RemoteServiceApi, or the casts
    * throw.
    */
   @Override
   public final void execute(ServiceApi.ClientHolder clientHolder, ResultCompletion callback) {
      ((RemoteServiceApi)((DriveClient)clientHolder).getService()).requestNamed(new DriveItem(1, this.driveResource.getDriveId()), this.driveContext.extra, null, new CallbackAdapter(callback));
   }
}
