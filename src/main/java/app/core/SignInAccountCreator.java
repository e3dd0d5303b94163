/*
 * Rebuilds a SignInAccount from a parcel: reads the header, walks tagged fields up to the end
 * position it gives, keeps fields 4, 7 and 8, and skips the rest.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;

public final class SignInAccountCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new SignInAccount[size];
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        int parcelSize = ParcelReader.readHeader(in);
        // Absent fields keep these defaults, so a parcel holding only field 4 yields an account
        // with a null GoogleSignInAccount and an empty token.
        String id = "";
        GoogleSignInAccount account = null;
        String idToken = "";
        while (in.dataPosition() < parcelSize) {
            int param = ParcelReader.readTag(in);
            switch (ParcelReader.getFieldId(param)) {
                case 4:
                    id = ParcelReader.readString(in, param);
                    break;
                case 7:
                    account = ParcelReader.readParcelable(in, param, GoogleSignInAccount.CREATOR);
                    break;
                case 8:
                    idToken = ParcelReader.readString(in, param);
                    break;
                default:
                    ParcelReader.skipField(in, param);
                    break;
            }
        }
        // Called with the same end position once the loop has consumed the fields.
        ParcelReader.finishHeader(in, parcelSize);
        return new SignInAccount(id, account, idToken);
    }
}
