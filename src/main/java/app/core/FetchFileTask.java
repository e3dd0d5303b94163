package app.core;

import com.google.android.gms.drive.DriveId;

/**
 * Operation that sends a request for the drive id given as string to the remote service.
 */
final class FetchFileTask extends DriveOperation2
{

   /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
    ●                               Lokale Daten                          ●
    ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   private final String fileId;

   /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
    ●                             Konstruktoren                           ●
    ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   /**
    * Creates new operation object.
    * @param fileId the drive id as string
    */
   FetchFileTask(final RequestContext context, final String fileId)
   {
      super();

      this.fileId = fileId;
   }

  /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
   ●                          Interne Funktionen                         ●
   ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   @Override
   public final void execute(final ServiceApi.Client target, final ResultHolder2 resultHolder)
   {
      // The cast requires a DriveServiceClient, otherwise a ClassCastException is thrown.
      RemoteServiceApi service = (RemoteServiceApi) ((DriveServiceClient) target).getService();
      // The string id is converted with DriveId.zza before the request is built. The result is
      // delivered only to resultHolder, through ResultHolderCallback.
      service.registerListener(new ClientRequest(DriveId.zza(fileId), false), new ResultHolderCallback(resultHolder));
   }
}
