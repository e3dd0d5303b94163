package app.core;

import android.media.MediaMetadata;
import android.os.Parcel;

// helper class to write parcelable instances
public class MediaMetadataWriter {
	// MediaMetadata needs API level 21
	public static void writeToParcel3(Object metadata, Parcel dest, int flags) {
		((MediaMetadata)metadata).writeToParcel(dest, flags);
	}
}
