/*
 * Non-null wrapper around a polyline delegate whose equals and hashCode are answered by the remote
 * delegate. Any RemoteException is rethrown unchecked as RemoteWrapperException.
 */
package app.core;

import android.os.RemoteException;

public final class PolylineHandle {
	public final PolylineDelegateApi delegate;
	public PolylineHandle(PolylineDelegateApi delegate) {
		// Rejects a null delegate at construction, so equals and hashCode never have to check for
		// one.
		if (delegate == null) {
			throw new NullPointerException("null reference");
		} else {
			this.delegate = (PolylineDelegateApi) delegate;
		}
	}

	@Override
	public final boolean equals(Object obj) {
		boolean result;
		// Null and objects that are not PolylineHandle instances are unequal without any remote
		// call.
		if (!(obj instanceof PolylineHandle)) {
			result = false;
		} else {
			try {
				result = this.delegate
						.equalsRemote(((PolylineHandle) obj).delegate);
			} catch (RemoteException e) {
				throw new ParcelUtils.RemoteWrapperException(e);
			}
		}
		return result;
	}

	@Override
	public final int hashCode() {
		int result;
		try {
			result = this.delegate.hashCodeRemote();
		} catch (RemoteException e) {
			throw new ParcelUtils.RemoteWrapperException(e);
		}
		return result;
	}

}
