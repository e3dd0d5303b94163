/*
 * A BaseClient2 for the auth service, published through the static API descriptor that pairs
 * sClientBuilder with sClientKey. SignInClientFactory builds it from options that must be null,
 * since the constructor throws on anything else. hasValidAccount, the start action and the
 * interface descriptor steer the base's binding, and createServiceInterface turns the bound binder
 * into a ServiceBinder2. The same extras Bundle is returned on every getExtraArgs call.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

public final class SignInClient2 extends BaseClient2 {
    /**
     * The key and builder are set up before API on purpose, since static fields initialize in
     * textual order and API needs both.
     */
    private static final Api.ClientKey<SignInClient2> sClientKey = new Api.ClientKey<>();
    private static final Api.ClientBuilder<SignInClient2, ServiceBinder> sClientBuilder
            = new SignInClientFactory();
    public static final Api<ServiceBinder> API
            = new Api<>("Auth.PROXY_API", sClientBuilder, sClientKey);

    static {
        // Constructs a NullConnectionCallbacks when the class loads; the instance is not kept.
        new NullConnectionCallbacks();
    }

    private final Bundle extras;

    public SignInClient2(Context context, Looper looper, ClientSettings clientSettings, ServiceBinder auxSignInServAuxCallBacks, ApiClient3.ConnectionCallbacks connectionCallbacks, ApiClient3.ConnectionFailedListener connectionFailedListener) {
        super(context, looper, 16, clientSettings, connectionCallbacks, connectionFailedListener);
        // Only null options are accepted; any non-null value throws NoSuchMethodError.
        if (auxSignInServAuxCallBacks != null) {
            throw new NoSuchMethodError();
        }
        // One Bundle per client, handed out by getExtraArgs, so entries a caller adds stay for the
        // later calls.
        extras = new Bundle();
    }

    @Override
    public final boolean hasValidAccount() {
        ClientSettings clientSettings = getClientSettings();
        // Valid only with a non-empty account name and at least one scope for API.
        return !TextUtils.isEmpty(clientSettings.getAccountName()) && !clientSettings.getScopesFor(API).isEmpty();
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    public final String getInterfaceDescriptor() {
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    public final Bundle getExtraArgs() {
        return extras;
    }

    @Override
    public final int getMinApkVersion() {
        return 12451000;
    }

    @Override
    public final IInterface createServiceInterface(IBinder service) {
        ServiceBinder2 auxAuxAuthServiceBinder;
        // A null binder yields null rather than an interface.
        if (service == null) {
            auxAuxAuthServiceBinder = null;
        } else {
            // queryLocalInterface returns the in-process object registered under this descriptor;
            // if that is a ServiceBinder2 it is used directly, otherwise the binder is wrapped in
            // a new AuthServiceClient.
            IInterface queryLocaleInterface = service.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
            auxAuxAuthServiceBinder = queryLocaleInterface instanceof ServiceBinder2 ? (ServiceBinder2) queryLocaleInterface : new AuthServiceClient(service);
        }
        return auxAuxAuthServiceBinder;
    }
}
