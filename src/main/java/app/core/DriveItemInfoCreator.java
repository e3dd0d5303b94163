/*
 * Rebuilds a DriveItemInfo from a parcel written as tagged fields. Field ids 2 to 6 fill the
 * metadata bundle, access int, last-modified string, Drive id and optional Integer, and any other
 * id is skipped.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.metadata.internal.MetadataBundle;

public final class DriveItemInfoCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel p) {
      Integer aux = null;
      // readStart returns the parcel position where this object's fields end, which bounds the
      // loop below.
      int end = ParcelUtils.readStart(p);
      int access = 0;
      DriveId driveId = null;
      String lastMod = null;
      MetadataBundle metadata = null;

      // Fields can come in any order. Absent ones keep their defaults: null, or 0 for access.
      while(p.dataPosition() < end) {
         int header = ParcelUtils.readFieldHeader(p);
         switch(ParcelUtils.getFieldId(header)) {
         case 2:
            metadata = ParcelUtils.readParcelable(p, header, MetadataBundle.CREATOR);
            break;
         case 3:
            access = ParcelUtils.readInt(p, header);
            break;
         case 4:
            lastMod = ParcelUtils.readString(p, header);
            break;
         case 5:
            driveId = ParcelUtils.readParcelable(p, header, DriveId.CREATOR);
            break;
         case 6:
            aux = ParcelUtils.readInteger(p, header);
            break;
         // Unknown ids are skipped by their header size, so fields added later do not break
         // reading.
         default:
            ParcelUtils.skipField(p, header);
         }
      }

      // finishRead checks the read position against the end offset taken from readStart.
      ParcelUtils.finishRead(p, end);
      return new DriveItemInfo(metadata, access, lastMod, driveId, aux);
   }

   @Override
   public final Object[] newArray(int size) {
      return new DriveItemInfo[size];
   }
}
