/*
 * Client-side binder proxy for the IPolylineDelegate interface. Each method writes its arguments
 * into a parcel obtained from RemoteProxy and sends it under a fixed transaction code. The setters
 * and remove use sendTransaction and read no reply. hashCodeRemote and equalsRemote use
 * transactForReply, read their result from the reply and then recycle it.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class PolylineDelegateProxy
		extends RemoteProxy
		implements PolylineDelegateApi {
	PolylineDelegateProxy(IBinder binder) {
		// The descriptor must match the one PolylineDelegateStub.asInterface queries, so both
		// sides agree on the interface.
		super(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
	}

	@Override
	public final void remove() throws RemoteException {
		Parcel parcel = this.obtainData();
		this.sendTransaction(1, parcel);
	}

	@Override
	public final void setColor(int color) throws RemoteException {
		Parcel parcel = this.obtainData();
		parcel.writeInt(color);
		this.sendTransaction(7, parcel);
	}

	@Override
	public final void setWidth(float width) throws RemoteException {
		Parcel parcel = this.obtainData();
		parcel.writeFloat(width);
		this.sendTransaction(5, parcel);
	}

	@Override
	public final int hashCodeRemote() throws RemoteException {
		Parcel parcel = this.obtainData();
		// The reply parcel replaces the request reference and is recycled here once the int has
		// been read.
		parcel = this.transactForReply(16, parcel);
		int hash = parcel.readInt();
		parcel.recycle();
		return hash;
	}

	@Override
	public final void setPoints(List<LatLng> points) throws RemoteException {
		Parcel parcel = this.obtainData();
		parcel.writeTypedList(points);
		this.sendTransaction(3, parcel);
	}

	@Override
	public final boolean equalsRemote(PolylineDelegateApi other) throws RemoteException {
		Parcel parcel = this.obtainData();
		// The other delegate is written as a strong interface, so the remote side decides whether
		// the two are equal.
		ParcelUtils3.writeStrongInterface(parcel, other);
		parcel = this.transactForReply(15, parcel);
		boolean equal = ParcelUtils3.readBoolean(parcel);
		parcel.recycle();
		return equal;
	}

	@Override
	public final void setZIndex(float zIndex) throws RemoteException {
		Parcel parcel = this.obtainData();
		parcel.writeFloat(zIndex);
		this.sendTransaction(9, parcel);
	}
}
