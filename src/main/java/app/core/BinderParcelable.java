package app.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for an IBinder instance.
 */
public final class BinderParcelable extends SafeParcelBase
{
	public static final Parcelable.Creator<BinderParcelable> CREATOR =
		new BinderHolderCreator();
	
	final IBinder binder;
	
	/** Creates a wrapper for the specified IBinder. */
	BinderParcelable(final IBinder binder) { this.binder = binder; }
	
	/** Writes this object to a Parcel. */
	@Override public void writeToParcel(final Parcel out, final int flags)
	{
		// The field must be written between beginHeader and endHeader so that it lands inside the
		// block that endHeader closes.
		final int startHeader = ParcelWriter.beginHeader(out);
		// Written as field id 2, so the reading side must use the same id.
		ParcelWriter.writeBinder(out, 2, this.binder, false);
		ParcelWriter.endHeader(out, startHeader);
	}
}
