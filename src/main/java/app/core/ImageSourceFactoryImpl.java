package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Makes images, paints, paths and draw targets over Android's graphics.
 */
public final class ImageSourceFactoryImpl implements ImageSourceFactory {

    /**
     * The decoded image, or null when the file holds none.
     */
    @Override
    public final PixelBuffer decodeFile(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap != null ? new BitmapWrapper(bitmap) : null;
    }

    @Override
    public final PixelBuffer decodeData(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap != null ? new BitmapWrapper(bitmap) : null;
    }

    /**
     * A blank image of the size, rounded up to whole pixels.
     */
    @Override
    public final PixelBuffer createSized(float width, float height) {
        return new BitmapWrapper(Bitmap.createBitmap(Math.max(1, (int) Math.ceil(width)), Math.max(1, (int) Math.ceil(height)),
                Bitmap.Config.ARGB_8888));
    }

    @Override
    public final DrawTarget wrap(PixelBuffer buffer) {
        return new CanvasDrawer((BitmapWrapper) buffer);
    }

    @Override
    public final PathBuilder createPath() {
        return new PathImpl();
    }

    @Override
    public final CanvasPaint createLoader() {
        return new NativePaint();
    }
}
