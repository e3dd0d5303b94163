/*
 * Marker interface for a binder service, adding nothing to IInterface.
 */
package app.core;

import android.os.IInterface;

public interface ServiceBinder2 extends IInterface {
}
