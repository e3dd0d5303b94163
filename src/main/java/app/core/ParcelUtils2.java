/*
 * Static helpers that write nullable parcelables and interfaces to a Parcel and read parcelables
 * back, with each parcelable preceded by an int presence flag.
 */
package app.core;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelUtils2 {
	private static final ClassLoader classLoader = ParcelUtils2.class.getClassLoader();

	private ParcelUtils2() {
	}

	public static <T extends Parcelable> T readParcelable(Parcel par, Parcelable.Creator<T> creator) {
		// A leading 0 means null; any other value makes the creator read the object that follows,
		// which matches the flag of 1 written by writeParcelable.
		return par.readInt() == 0 ? null : creator.createFromParcel(par);
	}

	public static void writeParcelable(Parcel parcel, Parcelable value) {
		if(value == null) {
			parcel.writeInt(0);
		} else {
			parcel.writeInt(1);
			value.writeToParcel(parcel, 0);
		}

	}

	public static void writeInterface(Parcel par, IInterface iface) {
		if(iface == null) {
			// A null interface is sent as a null binder.
			par.writeStrongBinder(null);
		} else {
			par.writeStrongBinder(iface.asBinder());
		}

	}
}
