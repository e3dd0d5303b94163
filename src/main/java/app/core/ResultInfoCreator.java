/*
 * Rebuilds a ConnectionResult from a Parcel. The header gives the end position, and tagged fields
 * are read until dataPosition reaches it. Field 1 fills the first int, 2 the second, 3 the
 * PendingIntent and 4 the string; any field not sent keeps 0 or null. newArray makes
 * ConnectionResult arrays of the asked size.
 */
package app.core;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResultInfoCreator
    implements Parcelable.Creator
{

    @Override
    public final Object[] newArray(int i)
    {
        return new ConnectionResult[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int j1 = ParcelReader.readHeader(parcel);
        int i1 = 0;
        int k = 0;
        PendingIntent pendingintent = null;
        for (String s = null; parcel.dataPosition() < j1;)
        {
            int j = ParcelReader.readFieldTag(parcel);
            switch (ParcelReader.getFieldId(j))
            {
            default:
                // Fields with unknown ids are skipped, so data from a writer with extra fields can
                // still be read.
                ParcelReader.skipField(parcel, j);
                break;

            case 1: // '\001'
                k = ParcelReader.readInt(parcel, j);
                break;

            case 2: // '\002'
                i1 = ParcelReader.readInt(parcel, j);
                break;

            case 3: // '\003'
                pendingintent = ParcelReader.readParcelable(parcel, j, PendingIntent.CREATOR);
                break;

            case 4: // '\004'
                s = ParcelReader.readString(parcel, j);
                break;
            }
        }

        ParcelReader.finish(parcel, j1);
        return new ConnectionResult(k, i1, pendingintent, s);
    }
}
