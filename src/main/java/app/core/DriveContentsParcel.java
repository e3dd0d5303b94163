/*
 * Carries a Contents object and an ephemeral flag across a Parcel: writeToParcel writes both
 * fields inside a framed header, and CREATOR is the matching read side.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.Contents;

public final class DriveContentsParcel extends AbstractSafeParcelable {
  public static final Parcelable.Creator<DriveContentsParcel> CREATOR
      = new ContentsRequestCreator();
  
  final Contents contents;
  final boolean ephemeral;
  
  public DriveContentsParcel(final Contents v, final boolean ephemeral) {
    super();
    contents = v;
    this.ephemeral = ephemeral;
  }
  
  @Override
  public final void writeToParcel(final Parcel dest, final int flags) {
    // The tag from beginHeader must be handed to endHeader after the last field; ids 2 and 3 tag
    // contents and ephemeral, so a reader must use the same ids.
    final int tag = ParcelWriter.beginHeader(dest);
    ParcelWriter.writeParcelable(dest, 2, contents, flags, false);
    ParcelWriter.writeBoolean(dest, 3, ephemeral);
    ParcelWriter.endHeader(dest, tag);
  }

  public final Contents getContents() {
    return contents;
  }
  
}
