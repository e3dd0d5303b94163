/*
 * Groups an ApiCallback, an int request code and a client in one immutable value.
 */
package app.core;

public final class PendingApiRequest {
   public final ApiCallback request;
   public final int requestCode;
   public final ClientBase<?> callback;

   public PendingApiRequest(ApiCallback request, int requestCode, ClientBase<?> callback) {
      this.request = request;
      this.requestCode = requestCode;
      this.callback = callback;
   }
}
