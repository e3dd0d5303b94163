/*
 * Creates the sign-in API client from GoogleSignInOptions and reports which scopes those options
 * imply.
 */
package app.core;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.Collections;
import java.util.List;

final class SignInApiFactory extends Api.ClientBuilder {
    @Override
    public final Api.Client createClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, ApiConnection.ConnectionCallbacks connectionCallbacks, ApiConnection.ConnectionFailedListener connectionFailedListener) {
        // obj must be a GoogleSignInOptions, or the cast throws ClassCastException.
        return new SignInClient(context, looper, clientSettings, (GoogleSignInOptions) obj, connectionCallbacks, connectionFailedListener);
    }

    @Override
    public final List getImpliedScopes(Object obj) {
        GoogleSignInOptions googleSignInOptions = (GoogleSignInOptions) obj;
        // Null options imply no scopes; otherwise the list comes from the options' ᕀˋ() method.
        return googleSignInOptions == null ? Collections.emptyList() : googleSignInOptions.ᕀˋ();
    }
}
