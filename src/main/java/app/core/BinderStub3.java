/*
 * Server-side Binder that registers itself under a descriptor and passes incoming calls to
 * onCustomTransact, which subclasses override.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub3 extends Binder implements IInterface {
	private static BinderInterface defaultInterface = null;

	protected BinderStub3(String s) {
		this.attachInterface(this, s);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		return false;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		boolean done = false;
		// Codes above 16777215 (IBinder.LAST_CALL_TRANSACTION) go to Binder's built-in handling;
		// lower codes must carry the matching descriptor token, or enforceInterface throws.
		if (code>16777215) {
			done = super.onTransact(code, data, reply, flags);
		} else {
			data.enforceInterface(this.getInterfaceDescriptor());
		}
		if (done) return true;
		return onCustomTransact(code, data, reply, flags);
	}
}
