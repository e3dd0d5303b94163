/*
 * Queries the bound remote service with the resource's Drive id and the value 1. The reply is
 * routed to the completion through a CallbackAdapter.
 */
package app.core;

import com.google.android.gms.drive.DriveResource;

final class DriveIdQueryRequest extends DriveApiCall {
   private final DriveResource driveResource;

   DriveIdQueryRequest(ClientContext client, DriveResource resource) {
      super();
      this.driveResource = resource;
   }

   /**
    * The casts assume a DriveClient holder backed by a RemoteServiceApi.
    */
   @Override
   public final void execute(ServiceApi.ClientHolder clientHolder, ResultCompletion callback) {
      ((RemoteServiceApi)((DriveClient)clientHolder).getService()).requestWithTag(new DriveQueryParams(this.driveResource.getDriveId(), 1), null, null, new CallbackAdapter(callback));
   }
}
