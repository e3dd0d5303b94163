package app.core;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface. Every call may throw RemoteException across processes.
 */
public interface SignInServiceCallback extends IInterface {
	void onStatusChanged(int status) throws RemoteException;

	void onAccountResult(Segment2 request, ClientListener listener) throws RemoteException;

	void onSignInResult(RequestParams params, int id, boolean flag) throws RemoteException;
}
