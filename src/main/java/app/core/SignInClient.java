/*
 * Connects to the sign-in service and builds the sign-in options it sends from the caller's
 * options plus every scope requested in the client settings. The constructor fixes those options
 * once. createServiceIntent and getSignInOptions both read them, and createServiceInterface turns
 * the bound binder into the service interface.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.Iterator;

/**
 * Sign-in client whose sign-in options also request the scopes of the client settings.
 */
public final class SignInClient extends BaseClient2 {

    private final GoogleSignInOptions signInOptions;

    public SignInClient(final Context context, final Looper looper, final ClientSettings settings,
            GoogleSignInOptions signInOptions, final ApiClient.ConnectionCallbacks listener, final ApiClient.FailureCallbacks failureListener) {
        super(context, looper, 91, settings, listener, failureListener);
        // With no options given, the defaults from a fresh builder are used.
        if (signInOptions == null) {
            signInOptions = new GoogleSignInOptions.u269().ᖮ();
        }
        // The options object is rebuilt only when scopes are requested; otherwise the given or
        // default options are kept as they are.
        if (!settings.getRequestedScopes().isEmpty()) {
            final GoogleSignInOptions.u269 builder = new GoogleSignInOptions.u269(signInOptions);
            final Iterator<Scope> iterator = settings.getRequestedScopes().iterator();
            while (iterator.hasNext()) {
                builder.ˎ(iterator.next());
            }
            signInOptions = builder.ᖮ();
        }
        this.signInOptions = signInOptions;
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.signin.service.START";
    }

    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.signin.internal.ISignInService";
    }

    @Override
    public final boolean isSignInRequired() {
        return true;
    }

    @Override
    public final Intent createServiceIntent() {
        return SignInHelper.buildIntent(this.getContext(), this.signInOptions);
    }

    public final GoogleSignInOptions getSignInOptions() {
        return this.signInOptions;
    }
    
    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }
    
    @Override
    public final IInterface createServiceInterface(final IBinder iBinder) {
        // A null binder yields no interface.
        if (iBinder == null) {
            return null;
        }
        // If the binder lives in this process, its local interface is used directly; otherwise
        // calls go through a proxy over the binder.
        final IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
        return (localInterface instanceof SignInService) ? ((SignInService) localInterface) : new SignInServiceProxy2(iBinder);
    }
}
