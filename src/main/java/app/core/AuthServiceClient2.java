/*
 * Adapts BaseClient2 to whatever Api.Aux sits in auxClient, which supplies the start action,
 * interface descriptor and service interface. The constructor hands nulls to the base and leaves
 * auxClient null, so it must be assigned before any of these methods runs.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;

public final class AuthServiceClient2<T extends IInterface> extends BaseClient2<T> {
    public Api.Aux<T> auxClient;

    @Override
    protected final String getStartServiceAction() {
        return auxClient.getStartServiceAction();
    }

    @Override
    protected final String getInterfaceDescriptor() {
        return auxClient.getInterfaceDescriptor();
    }

    @Override
    protected final T createServiceInterface(IBinder service) {
        // The service binder is not passed on; the interface comes from auxClient alone.
        return auxClient.createInterface();
    }

    @Override
    protected final void onServiceChanged(int i, T service) {
    }

    public final Api.Aux<T> getAuxClient() {
        return auxClient;
    }

    @Override
    public final int getMinApkVersion() {
        return super.getMinApkVersion();
    }

    protected AuthServiceClient2() {
        super(null, null, 0, null, null, null);
    }
}
