/*
 * Rebuilds a ResultBundle from a Parcel by reading headed fields up to the end offset returned by
 * readEnd: id 1 is the version, 2 the result code, 3 a Bundle, and any other id is skipped.
 */
package app.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResultBundleCreator implements Parcelable.Creator<ResultBundle>
{
	@Override
	public ResultBundle createFromParcel(final Parcel in)
	{
		// Fields absent from the parcel keep these defaults, zero codes and a null Bundle.
		int version = 0;
		int resultCode = 0;
		Bundle customData = null;
		final int headSize = ParcelReader.readEnd(in);

		while (in.dataPosition() < headSize)
		{
			final int head = ParcelReader.readHeader(in);

			switch (ParcelReader.getFieldId(head))
			{
				case 1:   version = ParcelReader.readInt(in, head); break;
				case 2: resultCode = ParcelReader.readInt(in, head); break;
				case 3:
					customData = ParcelReader.readBundle(in, head);
					break;
				default: ParcelReader.skipField(in, head); break;
			}
		}

		// Checks that reading stopped at the recorded end before the bundle is built.
		ParcelReader.ensureEnd(in, headSize);
		return new ResultBundle(version, resultCode, customData);
	}

	@Override
	public ResultBundle[] newArray(final int size) { return new ResultBundle[size]; }
}
