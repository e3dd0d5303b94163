/*
 * Rebuilds GoogleSignInOptions from a parcel. It reads the block end from the header, then walks
 * the fields one at a time, routing each by its id into a local. Unknown ids are skipped, the end
 * is handed to ensureEnd once the loop stops, and the locals go to the constructor. Fields absent
 * from the parcel keep their defaults of 0, null or false.
 */
package app.core;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public final class SignInOptionsCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) {
        // Returns a GoogleSignInOptions array typed as Object[], matching the raw Creator
        // interface.
        return new GoogleSignInOptions[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the position where this object's block stops; the loop reads until the parcel
        // reaches it.
        int end = ParcelReader.readHeader(parcel);
        boolean secondFlag = false;
        boolean thirdFlag = false;
        boolean firstFlag = false;
        Account account = null;
        ArrayList<Scope> scopeList = null;
        ArrayList<ResultBundle> bundles = null;
        String firstString = null;
        String  secondString = null;
        int version = 0;
        // A parcel holding only field 1 with value 3 gives version 3 and leaves every list, string
        // and account null and every flag false.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            // If an id repeats, each case overwrites its local, so the last occurrence wins.
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    version = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    scopeList = ParcelReader.createTypedList(parcel, header, Scope.CREATOR);
                    break;
                case 3:
                    account = ParcelReader.createParcelable(parcel, header, Account.CREATOR);
                    break;
                case 4:
                    firstFlag = ParcelReader.readBoolean(parcel, header);
                    break;
                case 5:
                    secondFlag = ParcelReader.readBoolean(parcel, header);
                    break;
                case 6:
                    thirdFlag = ParcelReader.readBoolean(parcel, header);
                    break;
                case 7:
                    firstString = ParcelReader.readString(parcel, header);
                    break;
                case 8:
                    secondString = ParcelReader.readString(parcel, header);
                    break;
                case 9:
                    bundles = ParcelReader.createTypedList(parcel, header, ResultBundle.CREATOR);
                    break;
                default:
                    // Skipping unknown ids lets parcels that carry extra fields still be read,
                    // moving past each field's body.
                    ParcelReader.skipField(parcel, header);
                    break;

            }
        }
        ParcelReader.ensureEnd(parcel, end);
        // The flags are passed in field order 4, 5, 6 as firstFlag, secondFlag, thirdFlag.
        return new GoogleSignInOptions(version, scopeList, account, firstFlag, secondFlag, thirdFlag, firstString, secondString, bundles);
    }

}
