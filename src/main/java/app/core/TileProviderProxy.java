/*
 * Client binder proxy for the tile provider delegate interface: getTile packs x, y and zoom into a
 * parcel, runs transaction 1 and reads the reply as an Item through its CREATOR.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class TileProviderProxy extends RemoteProxy implements RemoteTiles {
	TileProviderProxy(IBinder binder) {
		super(binder, "com.google.android.gms.maps.model.internal.ITileProviderDelegate");
	}

	@Override
	public final Item getTile(int x, int y, int zoom) throws RemoteException {
		Parcel parcel = obtainData();
		parcel.writeInt(x);
		parcel.writeInt(y);
		parcel.writeInt(zoom);
		// The reply replaces the request parcel, so the reply is the one read and then recycled.
		parcel = transactAndRead(1, parcel);
		Item tile = ParcelUtils3.readParcelable(parcel, Item.CREATOR);
		// Recycled only after the Item has been read, since reading needs the parcel's data.
		parcel.recycle();
		return tile;
	}
}
