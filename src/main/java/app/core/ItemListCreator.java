/*
 * Rebuilds a SortOrder from a parcel of tagged fields: field 1 is a typed FieldWithSortOrder list
 * and field 2 a boolean flag.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ItemListCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		Object fields = null;
		boolean flag = false;
		int startInt = ParcelReader.validateObjectHeader(parcel);
		int readInt;
		// Fields are read up to the end position returned by the header check, and ensureAtEnd
		// then checks that the reading stopped there; unknown fields are skipped, and absent
		// fields leave a null list and a false flag.
		while (parcel.dataPosition() < startInt)
		{
			readInt = ParcelReader.readHeader(parcel);
			switch (ParcelReader.getFieldId(readInt))
			{
				case 1:
					fields = ParcelReader.createTypedList(parcel, readInt, FieldWithSortOrder.CREATOR);
					break;
				case 2:
					flag = ParcelReader.readBoolean(parcel, readInt);
					break;
				default:
					ParcelReader.skipUnknownField(parcel, readInt);
					break;
			}
		}
		ParcelReader.ensureAtEnd(parcel, startInt);

		return new SortOrder((ArrayList) fields, flag);
	}

	@Override
	public final Object[] newArray(int length)
	{
		return new SortOrder[length];
	}
}
