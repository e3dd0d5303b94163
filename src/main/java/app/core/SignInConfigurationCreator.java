/*
 * Rebuilds a SignInConfiguration from a parcel of tagged fields. Field 2 is read as a string,
 * field 5 as GoogleSignInOptions, and any other field is skipped.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;

public final class SignInConfigurationCreator implements Parcelable.Creator {
	public SignInConfigurationCreator() {
	}

	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = ParcelUtils.beginHeader(parcel);
		String str = null;
		GoogleSignInOptions googleSignInOptions = null;

		// Reading stops at the end offset taken from the header, and fields that never appear stay
		// null in the result.
		while(parcel.dataPosition() < end) {
			int par = ParcelUtils.readFieldHeader(parcel);
			switch(ParcelUtils.getFieldId(par)) {
				case 2:
					str = ParcelUtils.readString(parcel, par);
					break;
				case 5:
					googleSignInOptions = ParcelUtils.readParcelable(parcel, par, GoogleSignInOptions.CREATOR);
					break;
				default:
					ParcelUtils.skipField(parcel, par);
			}
		}

		ParcelUtils.endHeader(parcel, end);
		return new SignInConfiguration(str, googleSignInOptions);
	}

	@Override
	public final Object[] newArray(int size) {
		return new SignInConfiguration[size];
	}
}
