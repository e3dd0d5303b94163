/*
 * Queued API call that asks the connected sign-in service to sign out using the client's sign-in
 * options; on failure the failure status itself is the result.
 */
package app.core;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

final class SignOutOperation extends ApiOperation {

    SignOutOperation(final ApiClient signInClient) {
        super(signInClient);
    }

    @Override
    public final void execute(final ApiSpec.Client client) throws RemoteException {
        ((SignInService) ((SignInClient) client).getService()).signOut(new SignOutCallback(this), ((SignInClient) client).getSignInOptions());
    }

    @Override
    public final Result createFailedResult(final Status status) {
        return status;
    }
}
