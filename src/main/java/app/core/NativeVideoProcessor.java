/*
 * Exports clips through the NativeVideo library and supplies overlay frames to it. checkFile loads
 * the library, registers this object as frame listener and initializes with a path. release adds
 * each non-excluded clip as an input, and download runs NativeVideo.process, mapping its result
 * and the cancel and out-of-space flags to an ExportStatus. decodeFrame draws the Painter's output
 * for a time into one reused bitmap and cancels the export when free space runs low. uninitialize
 * frees that bitmap and unregisters the listener.
 */
package app.core;

import android.graphics.Bitmap;

import com.valrinia.app.engine.video.ffmpeg.NativeVideo;

import java.io.File;

public final class NativeVideoProcessor implements FileSelector, NativeVideo.FrameListener {
    private final Object lock = new Object();
    private BitmapWrapper frameBuffer;
    private DrawTarget frameTarget;
    private Painter listener;
    private long outputLimitBytes;
    private File outputDir;
    private boolean cancelled;
    private boolean outOfSpace;

    public NativeVideoProcessor() {
        cancelled = false;
        outOfSpace = false;
        outputLimitBytes = 0L;
    }

    public static boolean isSupported() {
        return true;
    }

    @Override
    public final void setCallback(Painter listener) {
        this.listener = listener;
    }

    @Override
    public final boolean checkFile(File file, boolean isForDownload) {
        try {
            // A missing or unloadable library is reported as false instead of throwing.
            System.loadLibrary("RaceChronoEngine2");
        } catch (UnsatisfiedLinkError ignored) {
            return false;
        }
        NativeVideo.setListener(this);
        NativeVideo.initialize(file.getAbsolutePath());
        return true;
    }

    @Override
    public final VideoFormat prepare(ClipSegment file) {
        // Only a name classified as MOV yields MOV; every other format is exported as MP4.
        return FileTypeHelper.getVideoFormat(file.videoFile.getName()) == VideoFormat.MOV
                ? VideoFormat.MOV : VideoFormat.MP4;
    }

    @Override
    public final void release(ClipSegment model) {
        if (!model.excluded) {
            // Mirroring turns 180 into 0 and any other rotation into 180, so a mirrored clip at 90
            // is sent as 180.
            int rotation = model.rotation;
            if (model.mirrored) {
                rotation = model.rotation == 180 ? 0 : 180;
            }
            // Seconds become rounded milliseconds, so a start of 1.2345 s is passed as 1235.
            NativeVideo.addInputFile(
                    ((LocalFile) model.videoFile).file.getAbsolutePath(),
                    Math.round(model.startSeconds * 1000.0),
                    Math.round(model.startTime * 1000.0),
                    Math.round(model.duration * 1000.0),
                    rotation);
        }
    }

    @Override
    public final ExportBase.ExportStatus download(double maxSize, File file, int compressionLevel, VideoFormat format) {
        outputDir = file.getParentFile();
        // 250 MiB, 262,144,000 bytes; decodeFrame cancels the export once free space on the output
        // directory drops below this.
        outputLimitBytes = 250 * 1024 * 1024L;

        String outputPath = file.getAbsolutePath();

        // Level 2 and any unlisted level keep 5.0; levels 0, 1 and 3 give 20, 10 and 2.
        float bitrate = 5.0f;
        switch (compressionLevel) {
            case 0: bitrate = 20.0f; break;
            case 1: bitrate = 10.0f; break;
            case 3: bitrate = 2.0f; break;
        }

        long maxFileSize = 3984588800L;
        boolean isMov = format == VideoFormat.MOV;

        int processResult = NativeVideo.process(outputPath, bitrate, maxFileSize, isMov);

        // The flags are checked before the result code, so a cancel or out-of-space condition
        // overrides whatever process returned, and a cancel wins over running out of space.
        if (cancelled) {
            return ExportBase.ExportStatus.Cancelled;
        }

        if (outOfSpace) {
            return ExportBase.ExportStatus.ErrorIO;
        }

        // Result 1 means OkSplit, 0 means Ok, and any other value means ErrorGeneral.
        if (processResult == 1) {
            return ExportBase.ExportStatus.OkSplit;
        }
        if (processResult == 0) {
            return ExportBase.ExportStatus.Ok;
        }
        return ExportBase.ExportStatus.ErrorGeneral;
    }

    @Override
    public final void cancel() {
        NativeVideo.cancel();
        cancelled = true;
    }

    @Override
    public final void uninitialize() {
        if (frameBuffer != null) {
            frameBuffer.bitmap.recycle();
            frameBuffer = null;
            frameTarget = null;
        }
        NativeVideo.setListener(null);
        NativeVideo.uninitialize();
    }

    @Override
    public final boolean isRunning() {
        return false;
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final Bitmap decodeFrame(long timeMs, int width, int height) {
        // The buffer is created on the first call with that call's size and is reused afterwards,
        // even if later calls pass other sizes.
        if (frameBuffer == null) {
            int bufferWidth = (int) Math.ceil((float) width);
            int bufferHeight = (int) Math.ceil((float) height);
            Bitmap bitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888);
            frameBuffer = new BitmapWrapper(bitmap);
            frameTarget = new CanvasDrawer(frameBuffer);
        }
        if (listener != null) {
            // The bitmap is cleared to transparent before each draw; the time is passed in
            // seconds, so 1500 ms becomes 1.5.
            frameBuffer.bitmap.eraseColor(0);
            listener.drawRegion(frameTarget, (double) timeMs / 1000.0, width, height);
        }
        // Abort the native export when the output volume runs low on space.
        if (outputDir.getFreeSpace() < outputLimitBytes) {
            outOfSpace = true;
            NativeVideo.cancel();
        }
        return frameBuffer.bitmap;
    }
}
