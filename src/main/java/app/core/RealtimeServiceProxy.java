/*
 * Client-side binder proxy that binds the given IBinder to the realtime service interface
 * descriptor.
 */
package app.core;

import android.os.IBinder;

public final class RealtimeServiceProxy extends BinderProxy implements RemoteInterface {
    RealtimeServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.drive.realtime.internal.IRealtimeService");
    }
}
