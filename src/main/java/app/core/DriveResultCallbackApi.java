/*
 * Binder interface whose one method delivers a MarkerBinder and returns a boolean.
 */
package app.core;

import android.os.IInterface;

public interface DriveResultCallbackApi extends IInterface {

    boolean deliver(MarkerBinder markerBinder);
}
