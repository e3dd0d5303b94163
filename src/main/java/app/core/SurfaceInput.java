package app.core;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * A Surface whose frames land in an external OpenGL texture: a video decoder renders into it, or
 * the overlay is drawn on its canvas; the TextureRenderer (HashUtils) then draws the texture into
 * the encoder's frame. Needs a current EGL context when made.
 */
@TargetApi(18)
public final class SurfaceInput implements SurfaceTexture.OnFrameAvailableListener {
    public final int textureId;
    public final SurfaceTexture surfaceTexture;
    public Surface surface;
    public final Object frameLock = new Object();
    /**
     * A new frame has arrived in the SurfaceTexture and not yet been taken into the texture.
     */
    public boolean frameAvailable;
    /**
     * A frame was rendered or posted into the surface since the texture was last updated.
     */
    public boolean closed;
    /**
     * The texture holds a frame of the current clip.
     */
    public boolean hasFrameReady;
    public int textureWidth;
    public int textureHeight;
    /**
     * Draw turned upside down.
     */
    public boolean stopped;
    /**
     * Draw mirrored left to right.
     */
    public boolean ready;

    public SurfaceInput(int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        this.textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        this.surfaceTexture = new SurfaceTexture(this.textureId);
        if (width > 0 && height > 0) {
            this.surfaceTexture.setDefaultBufferSize(width, height);
            this.textureWidth = width;
            this.textureHeight = height;
        }
        this.surfaceTexture.setOnFrameAvailableListener(this);
        this.surface = new Surface(this.surfaceTexture);
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture texture) {
        synchronized (this.frameLock) {
            this.frameAvailable = true;
            this.frameLock.notifyAll();
        }
    }

    public final void release() {
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        this.surfaceTexture.release();
        GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
    }
}
