/*
 * Declares the connection callbacks that a remote service makes back into this process, plus a
 * stub that decodes incoming transactions into those calls. Code 1 reads a status int, a service
 * binder and a Bundle. Code 2 reads a status and a Bundle. Code 3 reads a status, a binder and a
 * DataBundle. Each is read in that order before the matching method runs and an empty reply is
 * written, and any other code returns false.
 */
package app.core;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GmsCallbacks extends IInterface {

    public static abstract class GmsCallbacksStub extends BinderStub3 implements GmsCallbacks {
        public GmsCallbacksStub() {
            super("com.google.android.gms.common.internal.IGmsCallbacks");
        }

        @Override
        public final boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    onConnected(data.readInt(), data.readStrongBinder(), ParcelWriterHelper.readParcelable(data, Bundle.CREATOR));
                    break;
                case 2:
                    onPostInit(data.readInt(), ParcelWriterHelper.readParcelable(data, Bundle.CREATOR));
                    break;
                case 3:
                    onConnectionInfo(data.readInt(), data.readStrongBinder(), ParcelWriterHelper.readParcelable(data, DataBundle.CREATOR));
                    break;
                default:
                    return false;
            }
            reply.writeNoException();
            return true;
        }
    }

    void onConnected(int connectionStatus, IBinder service, Bundle resolutionData) throws RemoteException;
    void onPostInit(int connectionStatus, Bundle resolutionData) throws RemoteException;
    void onConnectionInfo(int connectionStatus, IBinder service, DataBundle resolutionData) throws RemoteException;
}
