/*
 * Binder stub for the realtime service interface. Its asInterface method turns a raw IBinder into
 * a RemoteInterface.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;

public final class RealtimeServiceStub extends BinderStub4 implements RemoteInterface {
    /**
     * A null binder gives null. A binder whose local interface is a RemoteInterface in this
     * process is returned directly. Any other binder is wrapped in a RealtimeServiceProxy.
     */
    public static RemoteInterface asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.drive.realtime.internal.IRealtimeService");
        if (queryLocalInterface instanceof RemoteInterface) {
            return (RemoteInterface) queryLocalInterface;
        }
        return new RealtimeServiceProxy(iBinder);
    }

    protected RealtimeServiceStub() {
        super(null);
    }
}
