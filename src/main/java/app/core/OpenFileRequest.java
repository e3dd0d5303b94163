/*
 * Parcelable request that holds a DriveId and two ints, writes them as tagged fields 2 to 4, and
 * is read back through the DriveIdCreator CREATOR.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;

public final class OpenFileRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<OpenFileRequest> CREATOR = new DriveIdCreator();
    private final DriveId driveId;
    private final int mode;
    private final int options;

    public OpenFileRequest(DriveId driveId, int i, int i2) {
        this.driveId = driveId;
        this.mode = i;
        this.options = i2;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The returned start offset must be passed back to finishObjectHeader once all fields have
        // been written.
        int headerStart = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeParcelable(parcel, 2, this.driveId, i, false);
        ParcelWriter.writeInt(parcel, 3, this.mode);
        ParcelWriter.writeInt(parcel, 4, this.options);
        ParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
