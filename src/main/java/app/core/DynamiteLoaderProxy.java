/*
 * Acts as the client side of a binder interface. Each call writes its arguments into a parcel,
 * sends it through the inherited transact, and wraps the strong binder in the reply as a
 * RemoteObject. The two methods differ only in transaction code, 2 versus 3.
 */
package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DynamiteLoaderProxy extends BinderProxy implements LoaderInterface {

    public DynamiteLoaderProxy(IBinder binder) {
        super(binder, "com.google.android.gms.dynamite.IDynamiteLoaderV2");
    }

    @Override
    public final RemoteObject loadModule(RemoteObject context, String cursor, int type, RemoteObject it) throws RemoteException {
        // Arguments are written in a fixed order of wrapper, string, int, wrapper, and the
        // receiving side must read them in that same order.
        Parcel parcel = obtainParcel();
        ParcelWriterHelper.writeWrapper(parcel, context);
        parcel.writeString(cursor);
        parcel.writeInt(type);
        ParcelWriterHelper.writeWrapper(parcel, it);
        parcel = transact(2, parcel);
        RemoteObject descriptor = RemoteObject.Wrapper.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return descriptor;
    }

    @Override
    public final RemoteObject loadModuleV2(RemoteObject context, String cursor, int type, RemoteObject it) throws RemoteException {
        Parcel parcel = obtainParcel();
        ParcelWriterHelper.writeWrapper(parcel, context);
        parcel.writeString(cursor);
        parcel.writeInt(type);
        ParcelWriterHelper.writeWrapper(parcel, it);
        parcel = transact(3, parcel);
        RemoteObject descriptor = RemoteObject.Wrapper.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return descriptor;
    }
}
