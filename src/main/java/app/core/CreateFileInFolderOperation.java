/*
 * Creates a file inside a Drive folder. On execute, the metadata's inner object is given the
 * client's context, then a create request is sent through the client's remote service, carrying
 * the folder's id and that same object. A DriveFolderTask reports the outcome to the result
 * holder.
 */
package app.core;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;

final class CreateFileInFolderOperation extends DriveOperation2 {
   private final MetadataChangeSet metadata;
   private final DriveFolder folder;

   @Override
   public final void onExecute(ApiClient client, ResultHolder2 resultHolder) {
      // The context is set on the object returned by zzp before that same object is packed into
      // the request below.
      this.metadata.zzp().ˎˏ(((ClientHolder)client).getContext());
      ((RemoteServiceApi)((ClientHolder)client).getService()).sendRequest(new CreateFileRequest(this.folder.getDriveId(), this.metadata.zzp()), new DriveFolderTask(resultHolder));
   }

   CreateFileInFolderOperation(ClientContext context, MetadataChangeSet metadata, DriveFolder folder) {
      this.metadata = metadata;
      this.folder = folder;
   }
}
