/*
 * Builds the auth API client by passing every argument straight into a new AuthClient.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

final class AuthClientFactory extends Api.ClientBuilder {
    @Override
    public final Api.Client createClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, ApiConnection.ConnectionCallbacks connectionCallbacks, ApiConnection.ConnectionFailedListener connectionFailedListener) {
        // obj must be an AuthOptions.Options, or the cast throws ClassCastException.
        return new AuthClient(context, looper, clientSettings, (AuthOptions.Options) obj, connectionCallbacks, connectionFailedListener);
    }
}
