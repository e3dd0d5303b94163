package app.core;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

/**
 * Sign-in result callbacks. Unlike SignInServiceCallback, none of them declares RemoteException.
 */
public interface ClientListener extends IInterface {
	void onResultCode(ConnectionOutcome connectionOutcome, AccountResolution accountResolution);

	void onSignedOut(Status status);

	void onRevoked(Status status);

	void onSignInCompleted(Status status, GoogleSignInAccount googleSignInAccount);

	void onAccountDetails(ParcelableResponse response);
}
