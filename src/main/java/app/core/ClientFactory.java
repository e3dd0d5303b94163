/*
 * Builds the API client: createClient wraps the context, looper, settings and both connection
 * listeners in a CommonServiceClient and returns it, leaving the options argument unused.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

final class ClientFactory extends Api.ClientBuilder {
  
  ClientFactory() {
    super();
  }
  
  @Override
  public final Api.Client createClient(Context context, Looper looper, ClientSettings settings, Object options,
      ApiClient3.ConnectionCallbacks listener, ApiClient3.ConnectionFailedListener failedListener) {
    CommonServiceClient client = new CommonServiceClient(context, looper, settings,
        listener, failedListener);
    return client;
  }
  
}
