/*
 * Fills video metadata and thumbnails for a thumbnail cache using the platform
 * MediaMetadataRetriever and ThumbnailUtils. fillMetadata copies duration, size and rotation into
 * a ViewportState and ignores sources that are not LocalFile. decodeThumbnail casts its source to
 * LocalFile and wraps the resulting bitmap.
 */
package app.core;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

public final class VideoMediaReader
extends AbstractThumbnailCache {

    public VideoMediaReader(AppContext appContext) {
        super(appContext);
    }

    @Override
    public void fillMetadata(ViewportState viewportState) {
        if (viewportState.style instanceof LocalFile) {
            try {
                MediaMetadataRetriever mediadata = new MediaMetadataRetriever();
                try {
                    mediadata.setDataSource(((LocalFile) viewportState.style).file.getAbsolutePath());
                    // Duration text in milliseconds is divided by 1000.0, so "12500" stores 12.5
                    // in zoom. 0 is passed to ConfigReader as the fallback.
                    viewportState.zoom = ConfigReader.getLong(mediadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0) / 1000.0;
                    viewportState.width = ConfigReader.getInt(mediadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), 0);
                    viewportState.height = ConfigReader.getInt(mediadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), 0);
                    viewportState.rotation = ConfigReader.getInt(mediadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 0);
                } finally {
                    // Runs in finally so the retriever is released even when setDataSource or
                    // extraction throws.
                    mediadata.release();
                }
            } catch (Exception e) {
                // metadata stays unset if the file can't be read
            }
        }
    }

    @Override
    public PixelBuffer decodeThumbnail(CacheSource cacheSource) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(((LocalFile) cacheSource).file.getAbsolutePath(), 1);
        // A null bitmap is returned as null rather than wrapped.
        return bitmap != null ? new BitmapWrapper(bitmap) : null;
    }
}
