/*
 * Parcelable holding a label, a millisecond time and a version in final fields. writeToParcel
 * stores them as tagged fields 2, 3 and 4 inside an object header, and TaggedValueCreator reads
 * the same ids back.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public final class TaggedValue extends AbstractSafeParcelable {
    public static final Parcelable.Creator<TaggedValue> CREATOR = new TaggedValueCreator();
    final String label;
    final long timeMillis;
    final int version;

    public TaggedValue(String str, long j, int i) {
        this.label = str;
        this.timeMillis = j;
        this.version = i;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The returned header position lets endHeader fill in the object's length once every field
        // has been written.
        int beginObjectHeader = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeString(parcel, 2, this.label, false);
        ParcelWriter.writeLong(parcel, 3, this.timeMillis);
        ParcelWriter.writeInt(parcel, 4, this.version);
        ParcelWriter.endHeader(parcel, beginObjectHeader);
    }
}
