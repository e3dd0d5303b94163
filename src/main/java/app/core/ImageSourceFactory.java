/*
 * Creates pixel buffers from files, bytes or a size, and also the draw targets, paths and paints
 * that work with them.
 */
package app.core;

import java.io.File;

public interface ImageSourceFactory {
    PixelBuffer decodeFile(File file);

    PixelBuffer decodeData(byte[] data);

    PixelBuffer createSized(float width, float height);

    DrawTarget wrap(PixelBuffer buffer);

    PathBuilder createPath();

    CanvasPaint createLoader();
}
