/*
 * Rebuilds a FilterHolder from a Parcel. The header gives the offset where the object ends, and
 * each field header inside it gives an id that picks which of nine nested parcelables to read. Ids
 * outside 1 to 9 are skipped, so a parcel carrying extra fields still decodes. All nine slots
 * start as null and are passed to the constructor in id order, so a field absent from the parcel
 * reaches FilterHolder as null. newArray only allocates the typed array that the Parcelable
 * contract requires.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.query.internal.FilterHolder;

public final class FilterHolderCreator implements Parcelable.Creator<FilterHolder> {
    @Override
    public final FilterHolder createFromParcel(Parcel parcel) {
        MetadataWrapper metadataWrapper = null;
        MetadataBundleHolder metadataBundleHolder = null;
        PointParcel pointParcel = null;
        FieldFilter fieldFilter = null;
        ComparisonFilter comparisonFilter = null;
        LogicalFilter logicalFilter = null;
        MetadataParcel metadataParcel = null;
        GeoFilter geoFilter = null;
        EmptyParcelable emptyParcelable = null;
        int size = ParcelReader.readHeader(parcel);
        // size is compared with dataPosition, so it acts as an end offset rather than a count; the
        // loop stops once reading reaches it.
        while (parcel.dataPosition() < size) {
            int header = ParcelReader.readFieldHeader(parcel);
            // When an id appears twice, the later value overwrites the earlier one, because each
            // case simply reassigns its slot.
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    metadataWrapper = ParcelReader.readParcelable(parcel, header, MetadataWrapper.CREATOR);
                    break;
                case 2:
                    metadataBundleHolder = ParcelReader.readParcelable(parcel, header, MetadataBundleHolder.CREATOR);
                    break;
                case 3:
                    pointParcel = ParcelReader.readParcelable(parcel, header, PointParcel.CREATOR);
                    break;
                case 4:
                    fieldFilter = ParcelReader.readParcelable(parcel, header, FieldFilter.CREATOR);
                    break;
                case 5:
                    comparisonFilter = ParcelReader.readParcelable(parcel, header, ComparisonFilter.CREATOR);
                    break;
                case 6:
                    logicalFilter = ParcelReader.readParcelable(parcel, header, LogicalFilter.CREATOR);
                    break;
                case 7:
                    metadataParcel = ParcelReader.readParcelable(parcel, header, MetadataParcel.CREATOR);
                    break;
                case 8:
                    geoFilter = ParcelReader.readParcelable(parcel, header, GeoFilter.CREATOR);
                    break;
                case 9:
                    emptyParcelable = ParcelReader.readParcelable(parcel, header, EmptyParcelable.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.finishHeader(parcel, size);
        return new FilterHolder(metadataWrapper, metadataBundleHolder, pointParcel, fieldFilter, comparisonFilter, logicalFilter, metadataParcel, geoFilter, emptyParcelable);
    }

    @Override
    public final FilterHolder[] newArray(int size) {
        return new FilterHolder[size];
    }
}
