/*
 * Rebuilds a MetadataBundle from a parcel written as tagged fields. The object header gives the
 * end position. The loop takes the Bundle from field id 2 and skips every other field. It then
 * checks the read stopped at the end and wraps the bundle. If field 2 is absent, the
 * MetadataBundle receives null.
 */
package app.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.metadata.internal.MetadataBundle;

public final class MetadataBundleCreator2 implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = ParcelReader.readObjectHeader(parcel);
        Bundle bundle = null;
        while (parcel.dataPosition() < end) {
            final int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 2: {
                    bundle = ParcelReader.readBundle(parcel, header);
                    continue;
                }
                default: {
                    ParcelReader.skipField(parcel, header);
                    continue;
                }
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new MetadataBundle(bundle);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new MetadataBundle[n];
    }
}
