/*
 * Binder proxy that writes each call's arguments into a parcel, sends it to the remote object with
 * a fixed transaction code through the base class, and wraps the strong binder read from the reply
 * as a DescriptorHandle.
 */
package app.core;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class BitmapDescriptorFactoryProxy extends RemoteProxy implements ImageService {

    BitmapDescriptorFactoryProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final DescriptorHandle loadBitmap(Bitmap bitmap) throws RemoteException {
        Parcel source = createParcel();
        ParcelUtils3.write(source, bitmap);
        // Transaction code 6 carries the bitmap written by ParcelUtils3, while getImage below
        // sends a single int with code 1.
        Parcel reply = transact(6, source);
        DescriptorHandle first = DescriptorHandle.Stub.asInterface(reply.readStrongBinder());
        // The reply is recycled only after its binder has been read, and the returned handle holds
        // that binder rather than the parcel.
        reply.recycle();
        return first;
    }

    @Override
    public final DescriptorHandle getImage(int id) throws RemoteException {
        Parcel source = createParcel();
       source.writeInt(id);
        Parcel reply = transact(1, source);
       DescriptorHandle target = DescriptorHandle.Stub.asInterface(reply.readStrongBinder());
       reply.recycle();
       return target;
   }
}
