package app.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Decodes the H.264 frames of a camera's live preview, as TsDemuxer hands them on, with
 * MediaCodec onto the surface of VideoPlayerView. Decoding runs on RenderThread; each frame goes
 * back to the pool it came from once it is queued.
 */
public final class PlayerWorker implements Pausable {
    /** Told of the frame size of the stream, on the main thread. */
    public interface Listener {
        void onVideoSizeChanged(int width, int height);
    }

    private final Listener listener;
    private final BlockingQueue<OutputBuffer> frames;
    private final Handler mainHandler;
    private volatile boolean paused = true;
    volatile Surface surface;
    RenderThread thread;

    /**
     * @param context the app
     * @param capacity how many frames may wait for the decoder; more are dropped
     * @param listener told of the frame size
     */
    public PlayerWorker(AppContext context, int capacity, Listener listener) {
        this.listener = listener;
        this.frames = new ArrayBlockingQueue<>(capacity);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void resume() {
        paused = false;
    }

    /** Stops the render thread; the next surface starts a new one. */
    @Override
    public final void pause() {
        paused = true;
        RenderThread t = thread;
        thread = null;
        if (t != null) {
            t.stopped = true;
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException ignore) {
            }
        }
        OutputBuffer frame;
        while ((frame = frames.poll()) != null) {
            recycle(frame);
        }
    }

    @Override
    public final void attach(OutputBuffer frame) {
        if (paused || !frames.offer(frame)) {
            recycle(frame);
        }
    }

    static void recycle(OutputBuffer frame) {
        PacketQueue pool = frame.owner.get();
        if (pool != null) {
            frame.reset();
            pool.queue.offer(frame);
        }
    }

    final class RenderThread extends Thread {
        volatile boolean stopped;
        private MediaCodec codec;
        private int width;
        private int height;

        @Override
        public final void run() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            try {
                while (!stopped) {
                    OutputBuffer frame = frames.poll(100, TimeUnit.MILLISECONDS);
                    if (frame == null) {
                        continue;
                    }
                    try {
                        // AvcSampleParser leaves the frame width in pendingCount and the height in
                        // flags of a frame that carries an SPS; the decoder starts on such a key
                        // frame and restarts when the size changes.
                        if (frame.flushed && frame.pendingCount > 0 && frame.flags > 0
                                && (codec == null || frame.pendingCount != width || frame.flags != height)) {
                            startCodec(frame.pendingCount, frame.flags);
                        }
                        if (codec != null) {
                            int index = codec.dequeueInputBuffer(10000L);
                            if (index >= 0) {
                                ByteBuffer input = codec.getInputBuffer(index);
                                input.clear();
                                int size = Math.min(frame.buffer.remaining(), input.remaining());
                                ByteBuffer data = frame.buffer.duplicate();
                                data.limit(data.position() + size);
                                input.put(data);
                                codec.queueInputBuffer(index, 0, size,
                                        frame.lastTimestamp >= 0 ? frame.lastTimestamp : 0L, 0);
                            }
                        }
                    } finally {
                        recycle(frame);
                    }
                    if (codec != null) {
                        int out;
                        while ((out = codec.dequeueOutputBuffer(info, 0L)) >= 0) {
                            codec.releaseOutputBuffer(out, true);
                        }
                    }
                }
            } catch (InterruptedException ignore) {
            } catch (IOException | RuntimeException e) {
                // The decoder failed: the preview stops until the next surface.
            } finally {
                stopCodec();
            }
        }

        private void startCodec(final int w, final int h) throws IOException {
            stopCodec();
            Surface target = surface;
            if (target == null || !target.isValid()) {
                return;
            }
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, target, null, 0);
            codec.start();
            width = w;
            height = h;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoSizeChanged(w, h);
                }
            });
        }

        private void stopCodec() {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (RuntimeException ignore) {
                }
                codec.release();
                codec = null;
            }
        }
    }
}
