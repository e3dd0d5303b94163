/*
 * Client side of a binder interface for an advertising identifier service. Each method builds a
 * request parcel and runs one transaction under a fixed code: 1 reads the id, 2 updates opt-out
 * and 6 queries opt-out. It then reads a single value from the reply and recycles the reply parcel
 * itself.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends RemoteBinderProxy implements AdvertisingIdService {
    AdvertisingIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel reply = this.transactAndRead(1, this.obtainParcel());
        String result = reply.readString();
        // The reply is recycled only after its value has been read, so nothing may read from it
        // after this point.
        reply.recycle();
        return result;
    }

    @Override
    public final boolean updateOptOut(boolean value) throws RemoteException {
        Parcel data = this.obtainParcel();
        // the request always carries true, whatever value is passed
        ParcelCodec.writeBoolean(data, true);
        Parcel reply = this.transactAndRead(2, data);
        boolean result = ParcelCodec.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean isOptOutEnabled() throws RemoteException {
        Parcel reply = this.transactAndRead(6, this.obtainParcel());
        boolean result = ParcelCodec.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
