/*
 * Opens a clip's local video file with MediaExtractor and selects its video and audio tracks,
 * keeping their formats, indices and the video size. Decoder wrappers live in tracks and in the
 * primary and secondary fields, which other code fills. processAll queues end of input on every
 * decoder in tracks, and isFinished reports whether both wrappers have finished output. close
 * stops and releases both codecs and then the extractor.
 */
package app.core;

import android.util.SparseArray;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

@TargetApi(19)
public final class MediaTrackSource {
    final boolean singlePass;
    final ClipSegment source;
    final SparseArray<MediaDecoderWrapper> tracks = new SparseArray<>();
    MediaDecoderWrapper secondaryTrack;
    MediaDecoderWrapper primaryTrack;
    boolean endReached;
    final MediaExtractor extractor;
    MediaFormat audioFormat;
    int audioTrackIndex;
    MediaFormat videoFormat;
    int videoTrackIndex;
    int videoWidth;
    int videoHeight;
    double rate;

    public MediaTrackSource(ClipSegment models, double processingRate, boolean isSinglePass) throws IOException {
        extractor = new MediaExtractor();
        singlePass = isSinglePass;
        source = models;
        rate = processingRate;
        try {
            // The cast sits inside the try, so a non-local file's ClassCastException is also
            // caught, releasing the extractor before it is rethrown.
            extractor.setDataSource(((LocalFile) models.videoFile).file.getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            extractor.release();
            throw e;
        }
        int trackCount = extractor.getTrackCount();
        // Every video or audio track found is selected; if there are several of one kind, the last
        // one's format and index are kept.
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString("mime");
            if (mime.startsWith("video/")) {
                extractor.selectTrack(i);
                videoFormat = format;
                videoTrackIndex = i;
                // The stored video format reports no rotation under either key, whatever the file
                // declares.
                videoFormat.setString("rotation", "0");
                videoFormat.setString("rotation-degrees", "0");
                // Size stays 0 when the format lacks either the width or the height key.
                videoWidth = 0;
                videoHeight = 0;
                if (videoFormat.containsKey("width") && videoFormat.containsKey("height")) {
                    videoWidth = videoFormat.getInteger("width");
                    videoHeight = videoFormat.getInteger("height");
                }
            } else if (mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                audioFormat = format;
                audioTrackIndex = i;
            }
        }
    }

    public final boolean processAll() {
        int count = 0;
        boolean allDone = true;
        while (true) {
            // size() and valueAt() compact the array first, so index count lands on a live entry.
            if (count >= tracks.size()) break;
            // &= still calls every decoder after one returns false, and the result is true only if
            // all returned true, or if tracks is empty.
            allDone &= tracks.valueAt(count).queueInputEndOfStream();
            count++;
        }
        return allDone;
    }

    public final void close() {
        if (secondaryTrack != null && secondaryTrack.codec != null) {
            secondaryTrack.codec.stop();
            secondaryTrack.codec.release();
        }
        if (primaryTrack != null && primaryTrack.codec != null) {
            primaryTrack.codec.stop();
            primaryTrack.codec.release();
        }
        extractor.release();
    }

    /**
     * A null wrapper counts as done, so with neither track set this returns true.
     */
    public final boolean isFinished() {
        return (secondaryTrack == null || secondaryTrack.outputDone) &&
               (primaryTrack == null || primaryTrack.outputDone);
    }
}
