/*
 * Sends a metadata change for one Drive file: the client's context is passed to the change set,
 * then a request carrying the file's DriveId and the changes is posted with a DriveFolderCallback
 * bound to this operation.
 */
package app.core;

import com.google.android.gms.drive.MetadataChangeSet;

final class MetadataUpdateOperation extends DriveOperation {
   private final AppFolderResult driveFile;
   private final MetadataChangeSet metadataChanges;

   MetadataUpdateOperation(AppFolderResult file, ApiClient3 client, MetadataChangeSet changes) {
      super(client);
      this.driveFile = file;
      this.metadataChanges = changes;
   }

   @Override
   public final void applyMetadata(Api.ApiClient apiClient) {
      // The cast requires the client passed in to be a ClientHolder.
      ClientHolder client = (ClientHolder)apiClient;
      this.metadataChanges.zzp().ˎˏ(client.getContext());
      ((RemoteServiceApi)client.getService()).sendRequest(new RequestMessage(this.driveFile.getDriveId(), this.metadataChanges.zzp()), new DriveFolderCallback(this));
   }
}
