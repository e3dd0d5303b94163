/*
 * Parcelable wrapper around a single DriveId. writeToParcel writes it as field 2 between the begin
 * and finish header calls, which is the same field id DriveIdCreator3 reads back through CREATOR.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;

public final class DriveIdParcelable2 extends AbstractSafeParcelable {
   public static final Parcelable.Creator<DriveIdParcelable2> CREATOR = new DriveIdCreator3();
   private final DriveId driveId;

   public DriveIdParcelable2(DriveId driveId) {
      this.driveId = driveId;
   }

   @Override
   public final void writeToParcel(Parcel that, int flags) {
      int num = ParcelWriter.beginObjectHeader(that);
      ParcelWriter.writeParcelable(that, 2, this.driveId, flags, false);
      ParcelWriter.finishObjectHeader(that, num);
   }
}
