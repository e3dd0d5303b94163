package app.core;

import android.os.IInterface;

/**
 * Marker for a binder-based IPC interface.
 */
public interface RemoteInterface extends IInterface
{
}
