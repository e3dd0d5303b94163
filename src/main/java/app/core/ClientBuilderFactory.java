/*
 * Builds the connection client for this API by casting the opaque options to SignInConfig, using
 * SignInConfig.DEFAULT when none are passed, and passing everything to a new VideoClient.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

final class ClientBuilderFactory extends Api.ClientBuilder {

    @Override
    public final Api.Client build(Context context, Looper looper,
            ClientSettings settings, Object optionsObject,
            ApiClient.ConnectionCallbacks connectionCallback,
            ApiClient.OnConnectionFailedListener failedListener) {
        // A non-null options object of any other type makes this cast throw ClassCastException.
        SignInConfig options = (SignInConfig) optionsObject;
        if (options == null)
            options = SignInConfig.DEFAULT;

        return new VideoClient(context, looper, true, settings, options,
                connectionCallback, failedListener);
    }
}
