/*
 * Sends a sensor registration request to the remote service for a Drive resource's ID together
 * with the stored list, and reports the reply through a callback adapter that wraps the caller's
 * result holder.
 */
package app.core;

import com.google.android.gms.drive.DriveResource;

import java.util.List;

final class AddChildrenOperation extends DriveOperation2 {
   private final DriveResource driveResource;
   private final List parents;

   AddChildrenOperation(ClientContext mapView, DriveResource driveId, List dServices) {
      super();
      driveResource = driveId;
      parents = dServices;
   }

   @Override
   public final void doExecute(ApiDefinition.Client apiClient, ResultHolder2 metadataBufferHolder) {
      // Both casts require the client to be a ClientHolder whose client is a RemoteServiceApi; any
      // other type throws ClassCastException.
      ClientHolder holder = (ClientHolder)apiClient;
      RemoteServiceApi client = (RemoteServiceApi)holder.getClient();
      ((RemoteServiceApi)client).registerSensor(new SensorRequest(driveResource.getDriveId(), parents), new CallbackAdapter(((ResultHolder2)metadataBufferHolder)));
   }
}
