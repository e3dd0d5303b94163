package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;

/**
 * Holds a status and its metadata exactly as passed in, null included.
 */
final class DriveMetadataResult implements DriveResource.MetadataResult {
	private final Status status;
	private final Metadata metadata;

	public DriveMetadataResult(Status status, Metadata metadata) {
		this.status = status;
		this.metadata = metadata;
	}

	@Override
	public final Metadata getMetadata() {
		return metadata;
	}

	@Override
	public final Status getStatus() {
		return status;
	}
}
