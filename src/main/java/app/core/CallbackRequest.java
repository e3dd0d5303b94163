/*
 * Hands a stored query-parameter object and options object to the remote service when executed.
 * The constructor stores the two values and passes only the API client to the base class. execute
 * then unwraps the service from the client it receives and sends both values along with a
 * StatusCallback built on this operation.
 */
package app.core;

/**
 * Operation that passes the query parameters and options to the remote service.
 */
final class CallbackRequest extends OperationBase
{

   /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
    ●                               Lokale Daten                          ●
    ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   private final DriveQueryParams parent;
  
   /**
    * The options object, passed unchanged as the second argument of requestWithTag.
    */
   private final EventDispatcher2 options;

   /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
    ●                             Konstruktoren                           ●
    ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   /**
    * Creates new operation object.
    */
   CallbackRequest(final DriveServiceClient client, final ApiClient3 apiClient, final DriveQueryParams rm, final EventDispatcher2 opt)
   {
      // Only the API client reaches the base class; the DriveServiceClient constructor argument is
      // not kept in any field here.
      super(apiClient);

      this.parent = rm;
     
      this.options = opt;
   }

  /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
   ●                          Interne Funktionen                         ●
   ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   @Override
   public final void execute(final ServiceApi.Client apiClient)
   {
      // The client given to execute must be a DriveServiceClient whose service is a
      // RemoteServiceApi, or these casts throw ClassCastException.
      RemoteServiceApi service = (RemoteServiceApi) ((DriveServiceClient) apiClient).getService();
      // The third argument is null, and the StatusCallback receives this operation itself.
      service.requestWithTag(parent, options, null, new StatusCallback(this));
   }
}
