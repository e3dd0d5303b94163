/*
 * Converts a binder into a PolylineDelegateApi. A null binder gives null, a same-process
 * implementation registered under the descriptor is returned directly, and any other binder is
 * wrapped in a PolylineDelegateProxy.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;

public abstract class PolylineDelegateStub extends ServiceStub implements PolylineDelegateApi {
    public static PolylineDelegateApi asInterface(final IBinder binder) {
        if (binder == null)
            return null;
        final IInterface queryLocalInterface = binder
                .queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
        if (queryLocalInterface instanceof PolylineDelegateApi) {
            return (PolylineDelegateApi) queryLocalInterface;
        }
        return new PolylineDelegateProxy(binder);
    }

    protected PolylineDelegateStub() {
        super(null);
    }
}
