package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Forwards marker calls over a binder under the IMarkerDelegate descriptor. Each transaction code
 * must match the remote side's numbering.
 */
public final class MarkerDelegateProxy extends RemoteProxy implements MarkerBinder {
	MarkerDelegateProxy(IBinder binder) {
		super(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
	}

	@Override
	public final void remove() throws RemoteException {
		transactVoid(1, obtainRequest());
	}

	@Override
	public final void setRotation(float value) throws RemoteException {
		Parcel parcel = obtainRequest();
		parcel.writeFloat(value);
		transactVoid(22, parcel);
	}

	@Override
	public final void setVisible(boolean value) throws RemoteException {
		Parcel parcel = obtainRequest();
		ParcelUtils3.writeBoolean(parcel, value);
		transactVoid(14, parcel);
	}

	@Override
	public final int getZIndex() throws RemoteException {
		// Only the reply parcel is recycled here, once it has been read.
		Parcel parcel = transactForReply(17, obtainRequest());
		int value = parcel.readInt();
		parcel.recycle();
		return value;
	}

	@Override
	public final void setPosition(LatLng position) throws RemoteException {
		Parcel parcel = obtainRequest();
		ParcelUtils3.writeParcelable(parcel, position);
		transactVoid(3, parcel);
	}

	@Override
	public final boolean isSameMarker(MarkerBinder marker) throws RemoteException {
		Parcel parcel = obtainRequest();
		ParcelUtils3.writeBinder(parcel, marker);
		Parcel result = transactForReply(16, parcel);
		boolean answer = ParcelUtils3.readBoolean(result);
		result.recycle();
		return answer;
	}
}
