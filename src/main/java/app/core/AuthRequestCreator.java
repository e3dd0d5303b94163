/*
 * Rebuilds a ServiceRequest2 from a parcel by reading tagged fields until the object's end offset,
 * then passing them all to one constructor call. Fields may arrive in any order: each header's
 * field id picks which local to fill. Any field that is not present keeps its default of zero,
 * false or null.
 */
package app.core;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

public final class AuthRequestCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        // Only allocates the array; its elements start as null.
        return new ServiceRequest2[i];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        boolean z = false;
        // Reads the object header and returns the parcel position where this object's data ends;
        // the loop below stops there.
        int end = ParcelUtils.validateObjectHeader(parcel);
        Feature[] featureArr = null;
        Feature[] featureArr2 = null;
        Account account = null;
        Bundle bundle = null;
        Scope[] scopeArr = null;
        IBinder iBinder = null;
        String str = null;
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelUtils.readHeader(parcel);
            // The field id inside the header chooses the target, and the full header goes to each
            // reader along with the parcel.
            switch (ParcelUtils.getFieldId(header)) {
                case 1:
                    i = ParcelUtils.readInt(parcel, header);
                    break;
                case 2:
                    i2 = ParcelUtils.readInt(parcel, header);
                    break;
                case 3:
                    i3 = ParcelUtils.readInt(parcel, header);
                    break;
                case 4:
                    str = ParcelUtils.createString(parcel, header);
                    break;
                case 5:
                    iBinder = ParcelUtils.readIBinder(parcel, header);
                    break;
                case 6:
                    scopeArr = ParcelUtils.createTypedArray(parcel, header, Scope.CREATOR);
                    break;
                case 7:
                    bundle = ParcelUtils.createBundle(parcel, header);
                    break;
                case 8:
                    account = ParcelUtils.createParcelable(parcel, header, Account.CREATOR);
                    break;
                // Field 9 is treated like any unrecognized id: it is skipped and its value is not
                // stored anywhere.
                case 9:
                default:
                    ParcelUtils.skipUnknownField(parcel, header);
                    break;
                case 10:
                    // Field 10 fills featureArr2 and field 11 fills featureArr, and the
                    // constructor takes featureArr2 first, so the arguments follow id order 10
                    // then 11.
                    featureArr2 = ParcelUtils.createTypedArray(parcel, header, Feature.CREATOR);
                    break;
                case 11:
                    featureArr = ParcelUtils.createTypedArray(parcel, header, Feature.CREATOR);
                    break;
                case 12:
                    z = ParcelUtils.readBoolean(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end offset before the object is built.
        ParcelUtils.ensureAtEnd(parcel, end);
        // Arguments follow field ids 1 through 12 in order, with id 9 absent.
        return new ServiceRequest2(i, i2, i3, str, iBinder, scopeArr, bundle, account, featureArr2, featureArr, z);
    }
}
