/*
 * Queued API call that, once the client is connected, sends the stored sign-in options to the
 * sign-in service with a callback wrapping this operation. On failure it yields a status result
 * that carries no sign-in data.
 */
package app.core;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;

final class RevokeAccessOperation extends ApiOperation {
    final Context context;
    final GoogleSignInOptions options;

    RevokeAccessOperation(final ApiClient signInClient, final Context context, final GoogleSignInOptions options) {
        super(signInClient);
        this.context = context;
        this.options = options;
    }

    @Override
    public final void execute(final ApiSpec.Client client) throws RemoteException {
        ((SignInService) ((SignInClient) client).getService()).signIn(new SignInCallback(this), options);
    }

    @Override
    public final Result createFailedResult(final Status status) {
        return new SignInResults.StatusResult(null, status);
    }
}
