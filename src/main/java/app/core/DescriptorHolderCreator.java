/*
 * Rebuilds a DescriptorHolder from a Parcel laid out as a header followed by tagged fields. The
 * loop reads each field header, keeps field 2 as a ParcelFileDescriptor and skips every other id
 * until the data position reaches the offset that readHeader returned.
 */
package app.core;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public final class DescriptorHolderCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel p) {
        int offset = ParcelUtils.readHeader(p);
        ParcelFileDescriptor descriptor = null;
        // If field 2 never appears, descriptor stays null and is passed to the holder as is.
        while (p.dataPosition() < offset) {
            int fieldHeader = ParcelUtils.readFieldHeader(p);
            switch (ParcelUtils.getFieldId(fieldHeader)) {
                case 2: {
                    // field 2: the file descriptor
                    descriptor = ParcelUtils.readTypedField(
                        p,  fieldHeader, ParcelFileDescriptor.CREATOR); break;
                }
                default: ParcelUtils.skipField(p, fieldHeader); break;
            }
        }
        ParcelUtils.finishHeader(p, offset);
        return new DescriptorHolder(descriptor);
    }

    @Override
    public Object[] newArray(int arraySize) {
        return new DescriptorHolder[arraySize];
    }
}
