/*
 * Wraps a remote binder as a client of the auth service, handing the interface descriptor to the
 * base class.
 */
package app.core;

import android.os.IBinder;

public final class AuthServiceClient extends RemoteBinderBase implements ServiceBinder2 {
    AuthServiceClient(IBinder remote) {
        super(remote, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
