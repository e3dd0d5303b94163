package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.DriveId;

/**
 * A class to hold current status about a progress of a file download. The current download
 * status and DriveId is contained, as well as progress downloaded so far.
 */
public final class DownloadProgress extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DownloadProgress> CREATOR = new DownloadProgressCreator();
    
    /**
     * The status of the download.
     */
    final int status;
    
    /**
     * The progress, in bytes, downloaded so far.
     */
    final long bytesTransferred;
    
    /**
     * The total size of data, in bytes, to download.
     */
    final long bytesExpected;
    
    /**
     * The DriveId the progress belongs to.
     */
    final DriveId driveId;
    
    /**
     * Constructs the internal DownloadProgress object.
     *
     * @param versionCode The version of the parcelable implementation.
     * @param driveId The DriveId for the item that update was triggered.
     * @param status The status of download.
     * @param bytesTransferred Number of bytes downloaded for that item.
     * @param bytesExpected Total bytes to download.
     */
    public DownloadProgress(int versionCode, DriveId driveId, int status, long bytesTransferred,
            long bytesExpected) {
    	this.version = versionCode;
        this.driveId = driveId;
        this.status = status;
        this.bytesTransferred = bytesTransferred;
        this.bytesExpected = bytesExpected;
    }

    final int version;

    @Override
    public final boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        if (other == this) {
            return true;
        }
        DownloadProgress otherProgress = (DownloadProgress) other;
        return version == otherProgress.version
                && HashUtils.objectsEqual(driveId, otherProgress.driveId)
                && status == otherProgress.status
                && bytesTransferred == otherProgress.bytesTransferred
                && bytesExpected == otherProgress.bytesExpected;
    }

    @Override
    public final int hashCode() {
        return HashUtils.hashCode(version, driveId, status, bytesTransferred, bytesExpected);
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int startPosition = ParcelWriter.beginHeader(out);
        ParcelWriter.writeInt(out, 2, this.version);
        ParcelWriter.writeParcelable(out, 3, this.driveId, flags, false);
        ParcelWriter.writeInt(out, 4, this.status);
        ParcelWriter.writeLong(out, 5, this.bytesTransferred);
        ParcelWriter.writeLong(out, 6, this.bytesExpected);
        ParcelWriter.finishHeader(out, startPosition);
    }
}
