package app.core;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

/**
 * Every callback is a no-op. Only onAccountDetails is not final, so a subclass can handle just
 * that result.
 */
public class SignInResultAdapter extends SignInCallbacksStub {
	@Override
	public final void onResultCode(ConnectionOutcome connectionOutcome, AccountResolution accountResolution) {
	}

	@Override
	public final void onSignedOut(Status status) {
	}

	@Override
	public final void onRevoked(Status status) {
	}

	@Override
	public final void onSignInCompleted(Status status, GoogleSignInAccount googleSignInAccount) {
	}

	@Override
	public void onAccountDetails(ParcelableResponse response) {
	}
}
