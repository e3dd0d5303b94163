/*
 * Rebuilds a DriveIdParcelable2 from a parcel written in a field-tagged layout, reading field 2 as
 * a DriveId and skipping any other field.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;

public final class DriveIdCreator3 implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int length = ParcelReader.validateObjectHeader(parcel);
      DriveId driveID = null;

      // The value returned by the header check is compared with the data position, so it marks
      // where this object ends; if field 2 never appears, the result wraps a null DriveId.
      while (parcel.dataPosition() < length) {
         int header = ParcelReader.readHeader(parcel);
         switch (ParcelReader.getFieldId(header)) {
            case 2:
               driveID = ParcelReader.createParcelable(parcel, header, DriveId.CREATOR);
               break;
            default:
               ParcelReader.skipUnknownField(parcel, header);
         }
      }
      ParcelReader.ensureAtEnd(parcel, length);
      return new DriveIdParcelable2(driveID);
   }

   @Override
   public final Object[] newArray(int length) {
      return new DriveIdParcelable2[length];
   }
}
