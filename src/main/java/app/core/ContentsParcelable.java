/*
 * Wraps a DriveContents2 as a Parcelable, writing it as field 2 of a framed object that CREATOR
 * reads back.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class ContentsParcelable extends AbstractSafeParcelable
{
    public static final Parcelable.Creator<ContentsParcelable> CREATOR = new ContentsParcelableCreator();

    public final DriveContents2 getContents() {
        return contents;
    }

    final DriveContents2 contents;

    public ContentsParcelable(DriveContents2 contents) {
        this.contents = contents;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The value beginObject returns must be handed to writeObjectEnd so the object's frame can
        // be closed once the field is written.
        int objectStart = ParcelWriter.beginObject(dest);
        ParcelWriter.writeParcelable(dest, 2, this.contents, flags, false);
        ParcelWriter.writeObjectEnd(dest, objectStart);
    }
}
