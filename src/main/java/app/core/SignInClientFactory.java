/*
 * Builds a SignInClient2 for the sign-in API, casting the options to ServiceBinder and forwarding
 * context, looper, settings and both listeners unchanged.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

final class SignInClientFactory extends Api.ClientBuilder {

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ApiClient3.ConnectionCallbacks connectionCallbacks, ApiClient3.ConnectionFailedListener connectionFailedListener) {
        // Options of another type throw ClassCastException; null passes the cast, and null is the
        // only value SignInClient2 accepts.
        ServiceBinder serviceBinder = (ServiceBinder)options;
        return new SignInClient2(
                context,
                looper,
                clientSettings,
                serviceBinder,
                connectionCallbacks,
                connectionFailedListener
        );
    }
}
