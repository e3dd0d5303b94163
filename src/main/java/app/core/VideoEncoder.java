package app.core;

import android.annotation.TargetApi;
import android.opengl.GLES20;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The video export writer on Android's MediaCodec (AppContainer.createPlayer with hardware on):
 * the clips are decoded one after the other (MediaTranscoder), each frame is drawn with OpenGL
 * into the encoder's input surface (HashUtils), the picture-in-picture clips into the place the
 * overlay keeps for them, the overlay (the Painter) on top, and ClipMuxer writes the encoded
 * video and audio to an MPEG-4 file. Output frames run at 30 per second from the export's start.
 */
@TargetApi(19)
public final class VideoEncoder implements FileSelector, ClipMuxer.SizeListener {
    private static final int FRAME_RATE = 30;
    /** Free space below which the export stops (as NativeVideoProcessor does). */
    private static final long MIN_FREE_SPACE = 250 * 1024 * 1024L;
    /** Output size at which the export stops and the queue continues in a new part. */
    private static final long MAX_FILE_SIZE = 3984588800L;

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private final ArrayList<ClipSegment> clips = new ArrayList<>();
    private final ArrayList<ClipSegment> pipClips = new ArrayList<>();
    private Painter painter;
    private Logger log;
    private boolean flipped;
    private volatile boolean cancelled;
    private MediaTranscoder video;
    private MediaTranscoder pip;
    private HashUtils renderer;
    private SurfaceInput videoInput;
    private SurfaceInput pipInput;
    private SurfaceInput overlayInput;
    private CanvasRenderer overlayRenderer;
    private int width;
    private int height;
    private int pipWidth;
    private int pipHeight;

    public VideoEncoder() {
    }

    /** MediaMuxer and the decoders' input surfaces as used here need Android 4.4. */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @Override
    public final void setCallback(Painter painter) {
        this.painter = painter;
    }

    /**
     * Opens the export's log; the output can be mirrored (the overlay's video gauge says so).
     */
    @Override
    public final boolean checkFile(File logFile, boolean flipped) {
        this.log = new Logger("VideoEncoder", logFile);
        this.flipped = flipped;
        return true;
    }

    /** MediaMuxer writes MPEG-4 whatever the clip is. */
    @Override
    public final VideoFormat prepare(ClipSegment clip) {
        return VideoFormat.MP4;
    }

    /** Adds a clip: to the video, or to the picture-in-picture when it is excluded from it. */
    @Override
    public final void release(ClipSegment clip) {
        if (clip.excluded) {
            pipClips.add(clip);
        } else {
            clips.add(clip);
        }
    }

    /** Takes a second, picture-in-picture stream. */
    @Override
    public final boolean isRunning() {
        return true;
    }

    /** Joins clips of any frame size into one output, each drawn to the encoder's frame. */
    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final void cancel() {
        cancelled = true;
    }

    @Override
    public final ExportBase.ExportStatus download(double startTime, File file, int quality, VideoFormat format) {
        if (log == null) {
            log = new Logger("VideoEncoder", null);
        }
        ClipMuxer output;
        try {
            output = new ClipMuxer(file, log);
        } catch (IOException e) {
            log.error("Cannot create output file", e);
            return ExportBase.ExportStatus.ErrorIO;
        }
        video = new MediaTranscoder(new ArrayList<>(clips), startTime, true, flipped, quality, this);
        pip = pipClips.isEmpty() ? null : new MediaTranscoder(new ArrayList<>(pipClips), startTime, false, flipped, quality, null);
        ExportBase.ExportStatus status = ExportBase.ExportStatus.Ok;
        try {
            File dir = file.getParentFile();
            for (long frame = 0; ; frame++) {
                if (cancelled) {
                    status = ExportBase.ExportStatus.Cancelled;
                    break;
                }
                long timeUs = frame * 1000000L / FRAME_RATE;
                status = video.startTracks(output, log);
                if (status == ExportBase.ExportStatus.Ok && pip != null) {
                    status = pip.startTracks(output, log);
                }
                if (status != ExportBase.ExportStatus.Ok) {
                    break;
                }
                if (video.isFinished()) {
                    break;
                }
                while (!video.advanceTo(output, timeUs) && !cancelled) {
                    video.pumpSamples();
                }
                if (pip != null) {
                    while (!pip.advanceTo(output, timeUs) && !cancelled) {
                        pip.pumpSamples();
                    }
                }
                drawFrame(video.toPresentationTime(timeUs));
                output.presentFrame(timeUs);
                drain(output);
                if (dir != null && dir.getFreeSpace() < MIN_FREE_SPACE) {
                    log.info("Not enough free space");
                    status = ExportBase.ExportStatus.ErrorIO;
                    break;
                }
                if (file.length() > MAX_FILE_SIZE) {
                    status = ExportBase.ExportStatus.OkSplit;
                    break;
                }
            }
            finish(output);
        } catch (Exception e) {
            log.error("Video export failed", e);
            if (status == ExportBase.ExportStatus.Ok || status == ExportBase.ExportStatus.OkSplit) {
                status = ExportBase.ExportStatus.ErrorCodec;
            }
        } finally {
            try {
                output.close();
            } catch (Exception e) {
                log.error("Cannot close output file", e);
                if (status == ExportBase.ExportStatus.Ok || status == ExportBase.ExportStatus.OkSplit) {
                    status = ExportBase.ExportStatus.ErrorIO;
                }
            }
            video.close();
            if (pip != null) {
                pip.close();
            }
        }
        return cancelled ? ExportBase.ExportStatus.Cancelled : status;
    }

    /**
     * The encoder's input surface is current now: makes the GL program and the surfaces that the
     * decoders and the overlay draw into.
     */
    @Override
    public final void onSurfaceSize(int width, int height) {
        this.width = width;
        this.height = height;
        renderer = new HashUtils();
        createProgram(renderer);
        videoInput = new SurfaceInput(0, 0);
        video.muxer = videoInput;
        if (pip != null) {
            pipInput = new SurfaceInput(0, 0);
            pip.muxer = pipInput;
        }
        if (painter != null) {
            overlayInput = new SurfaceInput(width, height);
            overlayRenderer = new CanvasRenderer(painter);
            overlayRenderer.surface = overlayInput;
            overlayRenderer.width = width;
            overlayRenderer.height = height;
        }
    }

    private static void createProgram(HashUtils renderer) {
        int vertexShader = HashUtils.compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = HashUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        if (vertexShader == 0 || fragmentShader == 0) {
            throw new RuntimeException("cannot compile the shaders");
        }
        int program = GLES20.glCreateProgram();
        HashUtils.checkGlError("glCreateProgram");
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("cannot link the program");
        }
        renderer.programHandle = program;
        renderer.positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        renderer.textureHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        renderer.mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        renderer.texMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
        HashUtils.checkGlError("program handles");
    }

    /** Draws one output frame: the video, the picture-in-picture, then the overlay at this time. */
    private void drawFrame(double time) {
        if (renderer == null) {
            return;
        }
        renderer.drawFrame();
        if (videoInput.hasFrameReady) {
            renderer.drawTexture(videoInput, width, height, false, null);
        }
        if (pipInput != null && pipInput.hasFrameReady && painter != null) {
            if (pipInput.textureWidth != pipWidth || pipInput.textureHeight != pipHeight) {
                pipWidth = pipInput.textureWidth;
                pipHeight = pipInput.textureHeight;
                painter.setOffset(pipWidth, pipHeight);
            }
            Bounds bounds = new Bounds();
            painter.paint(bounds);
            if (bounds.right > bounds.left && bounds.bottom > bounds.top) {
                renderer.drawTexture(pipInput, width, height, false, bounds);
            }
        }
        if (overlayRenderer != null && !Double.isNaN(time)) {
            overlayRenderer.draw(time);
            // Blended over the video
            renderer.drawTexture(overlayInput, width, height, true, null);
        }
    }

    /** Moves encoded data to the muxer, which starts once every track has its format. */
    private static void drain(ClipMuxer output) {
        if (output.audioEncoder != null) {
            output.audioEncoder.queuePcm();
        }
        if (output.videoEncoder != null) {
            output.videoEncoder.drain(output.muxer, output.started);
        }
        if (output.audioEncoder != null) {
            output.audioEncoder.drain(output.muxer, output.started);
        }
        if (!output.started && output.videoEncoder != null && output.videoEncoder.trackIndex >= 0
                && (output.audioEncoder == null || output.audioEncoder.trackIndex >= 0)) {
            output.muxer.start();
            output.started = true;
        }
    }

    /** Ends the encoders' input and writes what they still hold. */
    private void finish(ClipMuxer output) {
        for (int tries = 0; tries < 1000; tries++) {
            boolean done = true;
            if (output.videoEncoder != null) {
                output.videoEncoder.signalInputEnd();
                done = output.videoEncoder.outputEnded;
            }
            if (output.audioEncoder != null) {
                output.audioEncoder.queuePcm();
                output.audioEncoder.signalInputEnd();
                done &= output.audioEncoder.outputEnded;
            }
            if (done) {
                break;
            }
            drain(output);
        }
    }

    @Override
    public final void uninitialize() {
        if (overlayInput != null) {
            overlayInput.release();
            overlayInput = null;
        }
        if (videoInput != null) {
            videoInput.release();
            videoInput = null;
        }
        if (pipInput != null) {
            pipInput.release();
            pipInput = null;
        }
        renderer = null;
        overlayRenderer = null;
        clips.clear();
        pipClips.clear();
        if (log != null) {
            log.close();
            log = null;
        }
    }
}
