/*
 * Binder stub that answers two transaction codes by calling the subclass's getters and writing
 * their results to the reply parcel.
 */
package app.core;

import android.os.Parcel;

public abstract class CertDataStub extends BinderStub3 implements CertData {
    public CertDataStub() {
        super("com.google.android.gms.common.internal.ICertData");
    }

    // Dispatches incoming calls by transaction code; unknown codes are not handled.
    @Override
    public final boolean onCustomTransact(int code, Parcel data, Parcel reply, int i) {
        switch (code) {
            case 1:
                BitmapDescriptor wrapper = getDataWrapper();
                // The no-exception marker is written before the payload, so the caller reads the
                // status first and then the value.
                reply.writeNoException();
                ParcelWriterHelper.writeStrongInterface(reply, wrapper);
                return true;
            case 2:
                int dataSize = getDataHash();
                reply.writeNoException();
                reply.writeInt(dataSize);
                return true;
            default:
                return false;
        }
    }
}
