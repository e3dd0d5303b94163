/*
 * Answers binder calls for the ICancelableCallback descriptor. Code 1 runs onFinish and code 2
 * runs onCancel, and each then writes an empty no-exception reply. Any other code returns false,
 * so it is reported as not handled.
 */
package app.core;

import android.os.Parcel;

public abstract class CancelableCallbackStub extends ServiceStub implements ResultCallback8 {

    public CancelableCallbackStub() {
        super("com.google.android.gms.maps.internal.ICancelableCallback");
    }

    @Override
    public final boolean onExtraTransact(int i, Parcel parcel, Parcel parcel2, int i2) {
        switch (i) {
            case 1:
                onFinish();
                break;
            case 2:
                onCancel();
                break;
            default:
                return false;
        }
        parcel2.writeNoException();
        return true;
    }

}
