package app.core;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's media host as far as a video export needs it, on Robolectric's codec, surface and
 * EGL shadows, which pass no frames on: a movie's frames (30 a second) come out of the extractor
 * with their times, a frame that a decoder renders or a canvas posts arrives at its surface's
 * texture, and each frame swapped to an encoder's input surface is an encoded frame, its payload
 * its presentation time.
 */
final class FrameHost {
    /** The movies, by path: their length in frames of a 30th of a second, and their picture. */
    static final Map<String, int[]> movies = new HashMap<>();

    @Implements(MediaExtractor.class)
    public static class Movies {
        private int[] movie;
        private int frame;

        @Implementation
        protected void setDataSource(String path) {
            movie = movies.get(path);
        }

        @Implementation
        protected int getTrackCount() {
            return movie == null ? 0 : 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", movie[1], movie[2]);
            format.setLong(MediaFormat.KEY_DURATION, movie[0] * 1000000L / 30);
            return format;
        }

        @Implementation
        protected void selectTrack(int index) {
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            frame = (int) (timeUs * 30 / 1000000);
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return frame < movie[0] ? 0 : -1;
        }

        @Implementation
        protected long getSampleTime() {
            return frame < movie[0] ? frame * 1000000L / 30 : -1;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (frame >= movie[0]) {
                return -1;
            }
            buffer.putInt(offset, frame);
            return 4;
        }

        @Implementation
        protected boolean advance() {
            return ++frame < movie[0];
        }

        @Implementation
        protected void release() {
        }
    }

    @Implements(SurfaceTexture.class)
    public static class Textures extends ShadowSurfaceTexture {
        @RealObject
        private SurfaceTexture texture;
        private SurfaceTexture.OnFrameAvailableListener listener;

        @Implementation
        protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener, Handler handler) {
            this.listener = listener;
        }

        void frame() {
            if (listener != null) {
                listener.onFrameAvailable(texture);
            }
        }
    }

    static Textures texture(Surface surface) {
        return Shadow.extract(((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture());
    }

    @Implements(Surface.class)
    public static class Surfaces extends ShadowSurface {
        static int posts;
        @RealObject
        private Surface surface;

        @Implementation
        @Override
        protected void unlockCanvasAndPost(Canvas canvas) {
            posts++;
            super.unlockCanvasAndPost(canvas);
            texture(surface).frame();
        }
    }

    @Implements(MediaCodec.class)
    public static class Codecs extends ShadowMediaCodec {
        static Codecs encoder;
        @RealObject
        private MediaCodec codec;
        private Surface output;

        @Implementation
        @Override
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
            output = surface;
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        @Implementation
        @Override
        protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            if (render && output != null) {
                texture(output).frame();
            }
        }

        @Implementation
        protected Surface createInputSurface() {
            encoder = this;
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            queue(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        void queue(long timeUs, int flags) {
            int index = codec.dequeueInputBuffer(1000000);
            codec.getInputBuffer(index).putLong(timeUs);
            codec.queueInputBuffer(index, 0, flags == 0 ? 8 : 0, timeUs, flags);
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Codecs.encoder.queue(EglExt.timeNs / 1000, 0);
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class EglExt {
        static long timeNs;

        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            EglExt.timeNs = timeNs;
            return true;
        }
    }
}
