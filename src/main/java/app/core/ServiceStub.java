/*
 * Binder base that registers itself under a descriptor and serves as its own IInterface.
 * onTransact passes codes above 16777215 to Binder's own handling. Lower codes have their
 * interface token checked, and any code left unhandled goes to onExtraTransact, which returns
 * false unless a subclass overrides it.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceStub extends Binder implements IInterface {
    private static DescriptorCache descriptorCache = null;

    protected ServiceStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = false;
        // 16777215 is 0xFFFFFF, IBinder.LAST_CALL_TRANSACTION; codes above it are system
        // transactions.
        if (code > 16777215) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            // Parcel.enforceInterface throws when the caller's token does not match this stub's
            // descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }

        return handled ? true : onExtraTransact(code, data, reply, flags);
    }

    protected boolean onExtraTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
