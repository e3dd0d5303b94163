/*
 * Binder stub for the tile-provider interface. asInterface returns the local RemoteTiles when the
 * binder's local interface implements it, and wraps the binder in a TileProviderProxy otherwise.
 * Incoming transaction code 1 is served by getTile.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class TileProviderStub extends ServiceStub implements RemoteTiles {

    public TileProviderStub() {
        super("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    }

    public static RemoteTiles asInterface(IBinder iBinder) {
        // A null binder yields null instead of a proxy.
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
        if (queryLocalInterface instanceof RemoteTiles) {
            return (RemoteTiles) queryLocalInterface;
        }
        return new TileProviderProxy(iBinder);
    }

    @Override
    protected final boolean onExtraTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        // Any other code returns false and is left unhandled here.
        if (i != 1) {
            return false;
        }
        // Reads the three ints in the order the caller wrote them and passes them to getTile. The
        // no-exception marker is written before the tile so the reply is laid out in the order the
        // reader expects.
        Item tileXZoom = getTile(parcel.readInt(), parcel.readInt(), parcel.readInt());
        parcel2.writeNoException();
        ParcelUtils3.writeParcelable(parcel2, tileXZoom);
        return true;
    }

}
