/*
 * Holds a listener key and an optional pending call that cancel() forwards to; setPendingCall must
 * be called first, or cancel() does nothing.
 */
package app.core;

import android.os.RemoteException;

public final class CancelableRequest implements Marker {
    private CancelHandle pendingCall = null;
    private final ListenerHolder.ListenerKey listener;
    public CancelableRequest(ListenerHolder.ListenerKey listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when a pending call exists and its cancel did not throw; a RemoteException
     * is reported as false.
     */
    public final boolean cancel() {
        try {
            if (this.pendingCall != null) {
                this.pendingCall.cancel();
                return true;
            }
            return false;
        } catch (RemoteException e) {
            return false;
        }
    }
    public final ListenerHolder.ListenerKey getListener() {
        return this.listener;
    }
    public final void setPendingCall(CancelHandle cancelHandle) {
        this.pendingCall = cancelHandle;
    }
}
