/*
 * Wraps a Drive MetadataBundle so it can travel in a Parcel: writeToParcel stores it as field 2
 * inside an object header, and CREATOR is what Parcel uses to rebuild it.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.metadata.internal.MetadataBundle;

public final class MetadataBundleParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<MetadataBundleParcel> CREATOR = new MetadataBundleCreator();
    final MetadataBundle metadata;

    public MetadataBundleParcel(MetadataBundle metadataBundle) {
        this.metadata = metadataBundle;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // finishObjectHeader takes the offset returned here, so every field write must sit between
        // the two calls.
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeParcelable(parcel, 2, metadata, i, false);
        ParcelWriter.finishObjectHeader(parcel, start);
    }

    public final MetadataBundle getMetadata() {
        return this.metadata;
    }
}
