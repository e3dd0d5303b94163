/*
 * Receives incoming binder transactions for the drive service callback interface and turns each
 * one into a typed callback call. The constructor registers the interface descriptor with the base
 * stub. handleTransaction picks the callback by transaction code and reads its argument from the
 * source parcel with the matching creator or reader. It then invokes the abstract method, which a
 * subclass implements, so the stub itself only decodes and dispatches.
 */
package app.core;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.zza;

public abstract class DriveServiceCallbacksStub extends BaseStub implements DriveServiceCallbacks {
    public DriveServiceCallbacksStub() {
        super("com.google.android.gms.drive.internal.IDriveServiceCallbacks");
    }

    /**
     * Codes 10 and 19 have no case, so they fall to the default along with any code outside the
     * listed ones, and the method reports the transaction as not handled. For example, code 6
     * reads a Status through Status.CREATOR and passes it to onStatus, while code 7 reads nothing
     * before calling onSuccess.
     */
    @Override
    protected final boolean handleTransaction(int code, Parcel source, Parcel reply, int flags) {
        switch (code) {
            case 1:
                onDriveFile(ParcelReader.<ProgressUpdate>readParcelable(source, ProgressUpdate.CREATOR));
                break;
            case 2:
                onCameraResult(ParcelReader.<CameraParcel>readParcelable(source, CameraParcel.CREATOR));
                break;
            case 3:
                onDriveMetadata(ParcelReader.<DriveMetadataResult2>readParcelable(source, DriveMetadataResult2.CREATOR));
                break;
            case 4:
                onMetadataBundle(ParcelReader.<MetadataBundleParcel>readParcelable(source, MetadataBundleParcel.CREATOR));
                break;
            case 5:
                onDriveContents(ParcelReader.<DriveContentsParcel>readParcelable(source, DriveContentsParcel.CREATOR));
                break;
            case 6:
                onStatus(ParcelReader.<Status>readParcelable(source, Status.CREATOR));
                break;
            case 7:
                onSuccess();
                break;
            case 8:
                onAcknowledge(ParcelReader.<AcknowledgeParcel>readParcelable(source, AcknowledgeParcel.CREATOR));
                break;
            case 9:
                onBooleanParcel(ParcelReader.<BooleanParcelable>readParcelable(source, BooleanParcelable.CREATOR));
                break;
            case 11:
                // Reads two values in a fixed order: the parcelable first, then a strong binder
                // wrapped by RealtimeServiceStub.asInterface. The sender must write them in this
                // order or the parcel is read out of step.
                onOpenedWithCallback(ParcelReader.<BooleanHolder>readParcelable(source, BooleanHolder.CREATOR), RealtimeServiceStub.asInterface(source.readStrongBinder()));
                break;
            case 12:
                onStringList(ParcelReader.<StringListParcelable>readParcelable(source, StringListParcelable.CREATOR));
                break;
            case 13:
                onTransferPreferences(ParcelReader.<TransferPreferencesParcel>readParcelable(source, TransferPreferencesParcel.CREATOR));
                break;
            case 14:
                onContentsParcelable(ParcelReader.<ContentsParcelable>readParcelable(source, ContentsParcelable.CREATOR));
                break;
            case 15:
                // The only case that reads a bare boolean instead of a parcelable.
                onBooleanResult(ParcelReader.readBoolean(source));
                break;
            case 16:
                onMetadataResult(ParcelReader.<MetadataResultParcel>readParcelable(source, MetadataResultParcel.CREATOR));
                break;
            case 17:
                onChangesAvailable(ParcelReader.<zza>readParcelable(source, zza.CREATOR));
                break;
            case 18:
                onDriveIdList(ParcelReader.<DriveIdListResult>readParcelable(source, DriveIdListResult.CREATOR));
                break;
            case 20:
                onItemList(ParcelReader.<ItemList>readParcelable(source, ItemList.CREATOR));
                break;
            case 21:
                onStringList2(ParcelReader.<StringListParcelable2>readParcelable(source, StringListParcelable2.CREATOR));
                break;
            case 22:
                onParcelableHandle(ParcelReader.<ParcelableHandle>readParcelable(source, ParcelableHandle.CREATOR));
                break;
            default:
                return false;
        }
        // Reached only when a case matched and its callback returned normally; an exception thrown
        // by a callback skips the no-exception reply.
        reply.writeNoException();
        return true;
    }
}
