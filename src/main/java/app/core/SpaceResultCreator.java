/*
 * Rebuilds a SpaceResult from a parcel written by SpaceResult.writeToParcel. createFromParcel
 * reads the block header to learn where the block ends, then walks field headers until that
 * position and picks each value by field id.
 */
package app.core;

import com.google.android.gms.drive.DriveSpace;

import java.util.ArrayList;

public final class SpaceResultCreator implements android.os.Parcelable.Creator {

    public SpaceResultCreator() {
        super();
    }

    @Override
    public final Object[] newArray(int size) {
        return new SpaceResult[size];
    }

    @Override
    public final java.lang.Object createFromParcel(android.os.Parcel in) {
        // Fields absent from the parcel keep these defaults, so a block with no fields yields
        // count 0, enabled false and a null list.
        int count = 0;
        boolean enabled = false;
        int end = ParcelReader.readHeader(in);
        ArrayList l = null;
        while (in.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(header)) {
                case 2:
                    count = ParcelReader.readInt(in, header);
                    break;
                case 3:
                    enabled = ParcelReader.readBoolean(in, header);
                    break;
                case 4:
                    l = ParcelReader.readTypedList(in, header, DriveSpace.CREATOR);
                    break;
                default:
                    // Unknown field ids are skipped rather than rejected, so a parcel carrying
                    // extra fields still parses.
                    ParcelReader.skipField(in, header);
            }
        }
        int result = end;
        // Checks that reading stopped exactly at the block end computed by readHeader.
        ParcelReader.finishHeader(in, result);
        return new SpaceResult(count, enabled, l);
    }
}
