package app.core;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * PixelBuffer over an Android Bitmap.
 */
public final class BitmapWrapper implements PixelBuffer {
    public final Bitmap bitmap;

    public BitmapWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public final void clear() {
        this.bitmap.eraseColor(0);
    }

    @Override
    public final float getHeight() {
        return this.bitmap.getHeight();
    }

    @Override
    public final float getWidth() {
        return this.bitmap.getWidth();
    }

    @Override
    public final boolean isValid() {
        return !this.bitmap.isRecycled();
    }

    @Override
    public final void recycle() {
        this.bitmap.recycle();
    }

    /**
     * The image as JPEG bytes (thumbnails are stored so), or null when it cannot be encoded.
     */
    @Override
    public final byte[] getChromaPlane() {
        return compress(Bitmap.CompressFormat.JPEG, 90);
    }

    /**
     * The image as PNG bytes, or null when it cannot be encoded.
     */
    @Override
    public final byte[] getLumaPlane() {
        return compress(Bitmap.CompressFormat.PNG, 100);
    }

    private byte[] compress(Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return this.bitmap.compress(format, quality, out) ? out.toByteArray() : null;
    }
}
