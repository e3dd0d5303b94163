/*
 * Binder stub base for a marker delegate; asInterface converts an IBinder into a MarkerBinder.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;

public abstract class MarkerDelegateStub extends ServiceStub implements MarkerBinder {
    /**
     * A null binder gives null. A binder in the same process that exposes the marker descriptor
     * returns its own MarkerBinder. Any other binder is wrapped in a MarkerDelegateProxy.
     */
    public static MarkerBinder asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
            return localInterface instanceof MarkerBinder ? (MarkerBinder)localInterface : new MarkerDelegateProxy(binder);
        }
    }

    protected MarkerDelegateStub() {
        super(null);
    }
}
