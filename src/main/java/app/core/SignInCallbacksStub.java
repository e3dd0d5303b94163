/*
 * Binder stub for the sign-in callbacks interface named in the constructor. dispatchTransaction
 * maps transaction codes 3, 4, 6, 7 and 8 to the abstract callbacks, reading each argument as a
 * nullable parcelable. Handled codes write a no-exception reply and return true. Any other code
 * returns false with nothing written.
 */
package app.core;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends BinderStub2 implements ClientListener {

    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    public boolean dispatchTransaction(final int transactionNumber, final Parcel in, final Parcel out, final int flags) {
        switch (transactionNumber) {
            case 4:
                onSignedOut(ParcelReader.readNullable(in, Status.CREATOR));
                break;
            case 6:
                onRevoked(ParcelReader.readNullable(in, Status.CREATOR));
                break;
            case 3:
                // The two arguments are read in sequence, ConnectionOutcome then
                // AccountResolveResult, and this order must match the order the sender wrote them.
                onResultCode(ParcelReader.readNullable(in, ConnectionOutcome.CREATOR),
                        ParcelReader.readNullable(in, AccountResolveResult.CREATOR));
                break;
            case 7:
                onSignInCompleted(ParcelReader.readNullable(in, Status.CREATOR),
                        ParcelReader.readNullable(in, GoogleSignInAccount.CREATOR));
                break;
            case 8:
                onAccountDetails(ParcelReader.readNullable(in, ParcelableResponse.CREATOR));
                break;
            // Returning false tells the caller the code was not handled.
            default:
                return false;
        }
        // The callbacks return nothing, so the reply carries only this success marker.
        out.writeNoException();
        return true;
    }
}
