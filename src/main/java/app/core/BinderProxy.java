/*
 * Client-side wrapper around a remote IBinder. Subclasses build a request with
 * createRequestParcel, which stamps the interface descriptor, then send it through
 * transactForReply or transactNoReply. Both send methods recycle the request parcel, so it must
 * not be reused afterwards.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class BinderProxy implements IInterface{
	private final IBinder remote;
	private final String descriptor;

	protected BinderProxy(IBinder remote, String descriptor) {
		this.remote = remote;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	protected final Parcel createRequestParcel() {
		final Parcel obtain = Parcel.obtain();
		obtain.writeInterfaceToken(this.descriptor);
		return obtain;
	}

	/**
	 * Returns the reply, which the caller must read and recycle; readException rethrows any
	 * exception the remote side wrote, and on a RuntimeException the reply is recycled before
	 * rethrowing.
	 */
	protected final Parcel transactForReply(int code, Parcel parcel) {
		try {
			final Parcel obtain = Parcel.obtain();
			try {
				remote.transact(code, parcel, obtain, 0);
				obtain.readException();
			} catch (RuntimeException exception) {
				obtain.recycle();
				throw exception;
			} finally {
				parcel.recycle();
			}
			return obtain;
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	protected final void transactNoReply(int code, Parcel parcel) {
		try {
			Parcel obtain = Parcel.obtain();
			try {
				remote.transact(code, parcel, obtain, 0);
				obtain.readException();
			} finally {
				parcel.recycle();
				obtain.recycle();
			}
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	// Rethrows any throwable, including checked ones such as RemoteException, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
