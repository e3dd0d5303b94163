/*
 * Metadata view backed by a MetadataBundle; field lookups delegate to the bundle.
 */
package app.core;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.internal.MetadataBundle;

public final class DriveMetadata2 extends Metadata {
	private final MetadataBundle metadataBundle;

	public DriveMetadata2(MetadataBundle metadataBundle) {
		this.metadataBundle = metadataBundle;
	}

	@Override
	public final java.lang.String toString() {
		String s = String.valueOf(this.metadataBundle);
		// Capacity 17 covers the 16-character prefix plus the closing bracket; a null bundle
		// prints "Metadata [mImpl=null]".
		return new StringBuilder(17 + String.valueOf(s).length()).append("Metadata [mImpl=").append(s).append("]").toString();
	}

	@Override
	public final <T> T zza(FieldKey<T> fieldKey) {
		return this.metadataBundle.zza(fieldKey);
	}
}
