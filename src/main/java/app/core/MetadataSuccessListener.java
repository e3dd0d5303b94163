package app.core;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Hands a file picked in Drive to the import as a download, under the file's title, once its
 * metadata has arrived.
 */
public final class MetadataSuccessListener implements OnSuccessListener<Metadata> {
    private final DriveConnector source;
    private final DriveId driveId;

    public MetadataSuccessListener(DriveConnector source, DriveId driveId) {
        this.source = source;
        this.driveId = driveId;
    }

    @Override
    public final void onSuccess(Metadata metadata) {
        if (this.source.callback != null) {
            this.source.callback.onError(new DriveFileDownloader(this.source.driveResourceClient, this.driveId.asDriveFile(), metadata.getTitle()));
        }
    }
}
