/*
 * Rebuilds a Play services Status from headed parcel fields (code, message, PendingIntent and
 * version), reading until the end offset returned by readEnd.
 */
package app.core;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class StatusCreator implements Parcelable.Creator<Status>
{
	@Override
	public Status createFromParcel(final Parcel in)
	{
		int statusCode = 0;
		int version = 0;
		String statusMessage = null;
		PendingIntent pendingIntent = null;
		final int end = ParcelReader.readEnd(in);
		
		while (in.dataPosition() < end)
		{
			final int field = ParcelReader.readHeader(in);
			
			switch (ParcelReader.getFieldId(field))
			{
				case 1: statusCode = ParcelReader.readInt(in, field); break;
				case 2: statusMessage = ParcelReader.readString(in, field); break;
				case 3:
					pendingIntent = ParcelReader.readParcelable(in, field, PendingIntent.CREATOR);
					break;
				// The version sits at field id 1000, apart from payload ids 1 to 3; unknown ids
				// are skipped, so extra fields don't stop the read.
				case 1000: version = ParcelReader.readInt(in, field); break;
				default: ParcelReader.skipField(in, field); break;
			}
		}
		
		ParcelReader.ensureEnd(in, end);
		// Missing fields leave statusCode and version at 0 and the message and intent null.
		return new Status(version, statusCode, statusMessage, pendingIntent);
	}
	
	@Override public Status[] newArray(final int size) { return new Status[size]; }
}
