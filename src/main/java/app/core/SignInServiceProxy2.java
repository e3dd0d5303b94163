/*
 * Client proxy for a remote sign-in service with sign-in, revoke and sign-out calls. After the
 * interface token, each call writes the callback binder and then the options with a presence flag.
 * It sends them as a blocking transaction with code 101, 102 or 103, and reads nothing from the
 * reply beyond a possible remote exception.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class SignInServiceProxy2 extends InterfaceProxy implements SignInService {
	SignInServiceProxy2(IBinder binder) {
		super(binder, "com.google.android.gms.auth.api.signin.internal.ISignInService");
	}

	@Override
	public final void signIn(SignInCallback2 callbacks, GoogleSignInOptions options) throws RemoteException {
		Parcel data = this.obtainParcel();
		// The callback binder goes first and the options second, in the same order for all three
		// calls.
		ParcelUtils2.writeInterface(data, callbacks);
		ParcelUtils2.writeParcelable(data, options);
		this.transactAndRecycle(101, data);
	}

	@Override
	public final void revoke(SignInCallback2 callbacks, GoogleSignInOptions options) throws RemoteException {
		Parcel data = this.obtainParcel();
		ParcelUtils2.writeInterface(data, callbacks);
		ParcelUtils2.writeParcelable(data, options);
		this.transactAndRecycle(102, data);
	}

	@Override
	public final void signOut(SignInCallback2 callbacks, GoogleSignInOptions options) throws RemoteException {
		Parcel data = this.obtainParcel();
		ParcelUtils2.writeInterface(data, callbacks);
		ParcelUtils2.writeParcelable(data, options);
		this.transactAndRecycle(103, data);
	}
}
