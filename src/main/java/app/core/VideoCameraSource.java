/*
 * Runs one device camera through the legacy android.hardware.Camera API as a video source that can
 * record. It opens the camera on a background handler thread, sets preview size, focus and
 * exposure on the UI thread, shows the preview in a SurfaceView or TextureView, and records MP4
 * files with MediaRecorder. A recording session is split into segments: when the recorder hits its
 * size or duration limit the segment closes, and a new file starts a second later. Duration, bytes
 * and segment count add up until stopRecording reports them, and a once-per-second poll ends the
 * session when free space falls to a fixed reserve. The string-keyed path methods map setting
 * paths such as "resolution" or "exposureCompensation" to choices, labels, current values and
 * setters backed by the host settings map, and close, through setRetryCount, releases the camera.
 */
package app.core;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import com.valrinia.pro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The camera is opened on cameraHandler's thread and handed back through uiHandler, whose
 * runnables then write the camera, preview and recorder fields.
 */
@TargetApi(14)
public class VideoCameraSource extends ApiSession {
  /** Samsung models that don't need the preview size fallback. */
  static final String[] SAMSUNG_MODELS = new String[] { "GT-I9300", "GT-I9305", "SVH-E210", "SGH-T999", "SGH-I747", "SGH-N064", "SGH-N035", "SGH-J021", "SCH-R530", "SCH-I535", "SCH-S960", "SCH-S968", "GT-I9308", "SCH-I939", "SPH-L710" };
  
  /**
   * Names the background HandlerThread that opens the camera.
   */
  private static final String TAG = VideoCameraSource.class.getSimpleName();
  
  /** Free space that is always left on the storage. */
  private static final long RESERVED_BYTES = 500L * 1024 * 1024;
  
  /**
   * Resolution choices in the order listChildren offers them; each maps to a CamcorderProfile
   * quality through getProfileCode and is listed only if isProfileAvailable accepts it.
   */
  private static final String[] RESOLUTION_NAMES = {
      "High", "4K", "1080p", "720p", "480p"
  };
  
  /**
   * Focus choices shown to the user; toFocusModeValue maps them to Camera.Parameters constants.
   */
  private static final String[] FOCUS_MODE_NAMES = {
      "Auto", "Fixed", "Infinity"
  };
  
  private final Context context;
  /**
   * Per-source enable flag and validity, read by isEnabled and written by the "enabled" path of
   * getBoolean.
   */
  private final PendingRequest settings;
  private final AppContext environment;
  /**
   * Gives access to host settings, storage listing, the executor for returned tasks and the
   * network client used for logs and stats.
   */
  final LogSessionManager controller;
  final Handler uiHandler;
  /**
   * Runs on its own HandlerThread; only the Camera.open call is posted here, and close quits its
   * looper.
   */
  private final Handler cameraHandler;
  /**
   * Copied into every published MessageEvent as videoChannelId.
   */
  private final int sourceId;
  private final List<FileStore> storages;

  /**
   * Latches true on the first exception from camera enumeration, profile lookup or camera info and
   * is never cleared; afterwards profile queries report nothing and rotation falls back to 0.
   */
  private boolean cameraError;
  /**
   * Index of the first back-facing and first front-facing camera, or Integer.MAX_VALUE when the
   * constructor found none of that kind.
   */
  private int backCameraId, frontCameraId;
  
  /**
   * opening is true from the start of startPreview's background open until its result is posted
   * back; focusLocked mirrors the last focus lock request.
   */
  boolean opening, focusLocked;
  Camera camera;
  private AspectRatioLayout previewContainer;
  private View previewView;
  /**
   * These three flags are set each time startPreview opens the camera, from the three expert
   * compatibility settings or, when a setting is Automatic, from device checks.
   */
  boolean useTextureView; // Otherwise SurfaceView.
  boolean forcePreviewFallback;
  boolean pictureSizeFromVideo;
  /**
   * previewShown is the requested visibility, applied as view alpha; initialized turns true once a
   * preview surface is bound and the preview started, and detachPreviewView clears it.
   */
  private boolean previewShown, initialized;
  private SurfaceHolder surfaceHolder;
  /**
   * displayRotation is the degree value from computeDisplayRotation, used for
   * setDisplayOrientation, the recorder's orientation hint and published events; deviceRotation is
   * the last value given to setDeviceRotation.
   */
  int displayRotation;
  private int deviceRotation;
  int cameraId;
  
  /**
   * Non-null whenever recording is true: startRecording sets it before raising the flag, every
   * path that clears recording clears it too, and stopRecording reads its frame size.
   */
  private CamcorderProfile recordingProfile;
  private MediaRecorder mediaRecorder;
  private FileStore storage;
  /**
   * File of the segment currently being written, or null between segments.
   */
  private File outputFile;
  /**
   * Start of the current segment, set to Long.MAX_VALUE once a segment closes so
   * getRecordedSeconds adds nothing for the gap.
   */
  private long recordStartNanos;
  /**
   * Totals across all segments of one session, reset when the session starts or ends.
   */
  private long recordDurationNanos;
  private long recordedBytes;
  private int segmentCount;
  /**
   * Stays true for a whole session, including the gaps between segments and while the preview
   * surface is recreated.
   */
  private boolean recording;
  
  /**
   * Starts the next segment; every post of it is preceded by removeCallbacks, so at most one start
   * is pending.
   */
  private final Runnable startRunnable = new Runnable() { @Override public void run() { beginRecording(); }};
  
  /**
   * Posted by startPreview; it reposts itself every second until setRetryCount removes it.
   */
  private final Runnable pollRunnable = new Runnable() {
    @Override public void run() {
      long freeEstimate = getFreeBytes() - RESERVED_BYTES;
      // With 400 MiB free, freeEstimate is negative, max gives 0 and the session stops; with 600
      // MiB free it stays positive and recording goes on.
      if (Math.max(0, freeEstimate) == 0 && recording) stopRecording();
      uiHandler.postDelayed(this, 1000);
    }
  };
  
  /**
   * Finds camera indices, picks the starting camera from "videoUseFrontCamera" and resolves the
   * storage from the saved "videoStorageId"; no camera is opened here.
   */
  public VideoCameraSource(Context context, AppContext environment, PendingRequest settings, int sourceId) {
    this.context = context;
    this.environment = environment;
    this.settings = settings;
    controller = environment.getLogSessionManager();
    this.sourceId = sourceId;

    cameraError = false;
    recordDurationNanos = 0;
    recordedBytes = 0;
    segmentCount = 0;
    recordingProfile = null;
    displayRotation = 0;
    deviceRotation = 0;
    
    HandlerThread thread = new HandlerThread(TAG);
    thread.start();
    cameraHandler = new Handler(thread.getLooper());
    uiHandler = new Handler();
    
    // MAX_VALUE marks "not found", so the loop keeps only the first camera of each facing.
    backCameraId = frontCameraId = Integer.MAX_VALUE;
    
    try {
      for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(i, info);
        if (backCameraId == Integer.MAX_VALUE && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) backCameraId = i;
        else if (frontCameraId == Integer.MAX_VALUE && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) frontCameraId = i;
      }
    } catch (Exception e) {
      // Ids found before the failure are kept, and cameraError is latched.
      cameraError = true;
    }
    
    // Without a back camera the source falls back to index 0.
    if (backCameraId == Integer.MAX_VALUE) backCameraId = 0;
    
    // The front camera is used only when one exists and the setting is exactly Boolean.TRUE; a
    // missing setting picks the back camera.
    if (frontCameraId != Integer.MAX_VALUE && Boolean.TRUE.equals(controller.host.settings.values.get("videoUseFrontCamera"))) cameraId = frontCameraId;
    else cameraId = backCameraId;
    
    storages = controller.host.listStorageDirs();
    storage = StorageResolver.resolve((String) controller.host.settings.values.get("videoStorageId"), storages);
  }

  /**
   * Binds the camera preview to a SurfaceView's surface and follows its lifecycle; owner is the
   * enclosing instance.
   */
  final class SurfaceCallback implements SurfaceHolder.Callback {
    private VideoCameraSource owner = VideoCameraSource.this;
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      // Ignored when no camera is open; initialized turns true once the holder is bound, just
      // before the preview starts.
      if (owner.camera != null) try {
        owner.surfaceHolder = holder;
        owner.camera.setPreviewDisplay(holder);
        owner.initialized = true;
        owner.camera.startPreview();
        // detachPreviewView releases the recorder but leaves recording true, so a recreated
        // surface resumes the session with a new segment after 250 ms.
        if (owner.recording) {
          owner.uiHandler.removeCallbacks(owner.startRunnable);
          owner.uiHandler.postDelayed(owner.startRunnable, 250);
        }
      } catch (Exception e) {}
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      // The preview is stopped before rebinding to the resized surface; every error here,
      // including having no open camera, is swallowed.
      try { owner.camera.stopPreview(); } catch (Exception ignored) {}
      try {
        owner.surfaceHolder = holder;
        owner.camera.setPreviewDisplay(holder);
        owner.camera.startPreview();
      } catch (Exception e) {}
    }
    
    /**
     * Tears down the preview at once, which also ends the current recording segment.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      owner.detachPreviewView();
    }
    
  }
  
  /**
   * TextureView counterpart of SurfaceCallback; it is also the Runnable that later detaches the
   * view.
   */
  final class TextureCallback implements TextureView.SurfaceTextureListener, Runnable {
    private VideoCameraSource owner = VideoCameraSource.this;
    
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
      if (owner.camera != null) try {
        owner.camera.setPreviewTexture(texture);
        owner.initialized = true;
        owner.camera.startPreview();
        if (owner.recording) {
          owner.uiHandler.removeCallbacks(owner.startRunnable);
          owner.uiHandler.postDelayed(owner.startRunnable, 250);
        }
      } catch (Exception e) {}
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
      try { owner.camera.stopPreview(); } catch (Exception e) {}
      try {
        owner.camera.setPreviewTexture(texture);
        owner.camera.startPreview();
      } catch (Exception e) {}
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
      // Detaching is posted to the UI handler rather than done inside the callback; returning true
      // lets TextureView release the SurfaceTexture itself.
      owner.uiHandler.post(this);
      return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
    
    @Override public void run() {
      owner.detachPreviewView();
    }
    
  }

  /**
   * Recording and setting changes are both blocked for the whole session.
   */
  @Override
  public boolean canRecord() {
    return !recording;
  }
  
  @Override
  public boolean canChangeSettings() {
    return !recording;
  }
  
  @Override
  public List<String> listChildIds(String path, String filter, List<CacheSource> indexer) {
    return null;
  }
  
  @Override
  public boolean supportsSpeedLimit() {
    return false;
  }

  /**
   * Returns a task already completed with null, because this source produces no frames.
   */
  @Override
  public Task<FrameData> createTask() {
    Task<FrameData> result = new Task<>(controller.executor);
    result.set(null);
    return result;
  }
  
  @Override
  public void createFile(ViewportState state, CachedFile rawFile) {
  }
  
  @Override
  public FrameData getLastFrame() {
    return null;
  }

  @Override
  public String getWarning() {
    return null;
  }
  
  @Override
  public boolean hasAnyCamera() {
    return (frontCameraId != Integer.MAX_VALUE || backCameraId != Integer.MAX_VALUE);
  }
  
  @Override
  public boolean isEnabled() {
    return settings.isEnabled && settings.isValid() && hasAnyCamera();
  }
  
  /**
   * Returns 6 once the preview runs, 2 while the camera is opening or open without a bound
   * surface, 7 when a permission is missing, and 0 otherwise; the checks run in that order.
   */
  @Override
  public int getStatus() {
    return initialized ? 6 :
           (opening || (camera != null && !initialized)) ? 2 :
           hasMissingPermissions() ? 7 : 0;
  }

  @Override
  public boolean isSplitEnabled() {
    return false;
  }

  @Override
  public String getErrorMessage() {
    return null;
  }
  
  @Override
  public String getDescription() {
    return environment.getLocaleFormatter().format(300);
  }
  
  /**
   * Maps a resolution name to a CamcorderProfile quality; "4K" falls back to QUALITY_HIGH below
   * API 21, and unknown names return the Integer.MAX_VALUE sentinel.
   */
  private static int getProfileCode(String name) {
    switch (name) {
      case "High" : return CamcorderProfile.QUALITY_HIGH;
      case "480p" : return CamcorderProfile.QUALITY_480P;
      case  "4K"  : return (Build.VERSION.SDK_INT >= 21) ? CamcorderProfile.QUALITY_2160P : CamcorderProfile.QUALITY_HIGH;
      case "1080p": return CamcorderProfile.QUALITY_1080P;
      case "720p" : return CamcorderProfile.QUALITY_720P;
      default     : return Integer.MAX_VALUE; // Won't be passed to Android API.
    }
  }

  /**
   * Checks the name against the current cameraId; the sentinel is rejected before hasProfile is
   * called, and any exception latches cameraError, which hides every resolution from then on.
   */
  private boolean isProfileAvailable(String name) {
    if ((Build.VERSION.SDK_INT < 21) && name.equals("4K")) return false;
    if (cameraError) return false;
    try {
      int code = getProfileCode(name);
      return code != Integer.MAX_VALUE && CamcorderProfile.hasProfile(cameraId, code);
    } catch (Exception e) {
      cameraError = true;
      return false;
    }
  }
  
  /**
   * Returns the named profile for the current camera, or the QUALITY_HIGH profile when the name is
   * unavailable, e.g. "4K" on a camera without 2160p; returns null after any camera error.
   */
  final CamcorderProfile getCamcorderProfile(String name) {
    if (cameraError) return null;
    try {
      return CamcorderProfile.get(cameraId, isProfileAvailable(name) ? getProfileCode(name) : CamcorderProfile.QUALITY_HIGH);
    } catch (Exception e) {
      cameraError = true;
      return null;
    }
  }
  
  /**
   * Returns the saved resolution, replaced by "1080p", or else "High", when a camera is open and
   * cannot record it; with no camera the saved value is returned unchecked.
   */
  final String getResolutionName() {
    String result = (String) controller.host.settings.values.get("videoResolutionStr");
    if (camera != null && !isProfileAvailable(result)) {
      result = isProfileAvailable("1080p") ? "1080p" : "High";
    }
    return result;
  }

  /**
   * Factor for the profile's video bit rate; any name other than Low or Medium gets 1.
   */
  private static float qualityScale(String quality) {
    switch (quality) {
      case "Low"   : return 0.25f;
      case "Medium": return 0.50f;
      case "High"  :
      default      : return 1.00f;
    }
  }
  
  /**
   * Bits per second for the current resolution at the given quality, with audio left unscaled:
   * video 17,000,000 and audio 128,000 at "Medium" give 8,500,000 + 128,000 = 8,628,000.
   * Long.MAX_VALUE on camera error makes the estimates built on it close to zero.
   */
  private long estimateBitRate(String quality) {
    CamcorderProfile profile = getCamcorderProfile(getResolutionName());
    if (profile == null) return Long.MAX_VALUE; // Camera init error.
    float videoScale = qualityScale(quality);
    return (long) (profile.videoBitRate * videoScale + profile.audioBitRate);
  }
  
  /**
   * "Auto" means continuous video focus; unknown names return null, so callers treat them as
   * unsupported.
   */
  private static String toFocusModeValue(String uiValue) {
    switch (uiValue) {
      case "Fixed"   : return Camera.Parameters.FOCUS_MODE_FIXED;
      case "Infinity": return Camera.Parameters.FOCUS_MODE_INFINITY;
      case "Auto"    : return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
      default        : return null;
    }
  }
  
  /**
   * False with no open camera, so listChildren("focusMode") stays empty until the camera opens.
   */
  private boolean isFocusModeSupported(String modeUi) {
    if (camera == null) return false;
    if (modeUi == null) return false;
    String modeValue = toFocusModeValue(modeUi);
    if (modeValue == null) return false;
    List<String> supportedModes = camera.getParameters().getSupportedFocusModes();
    return supportedModes != null && supportedModes.contains(modeValue);
  }
  
  /**
   * Falls back in the order Infinity, Auto, Fixed when the saved mode is unsupported, and to ""
   * when none is; applyCameraParameters then picks the camera's first listed mode.
   */
  private String getFocusModeName() {
    String result = (String) controller.host.settings.values.get("videoFocusModeStr");
    if (camera != null && !isFocusModeSupported(result)) {
      if (isFocusModeSupported("Infinity")) result = "Infinity";
      else if (isFocusModeSupported("Auto")) result = "Auto";
      else if (isFocusModeSupported("Fixed")) result = "Fixed";
      else result = "";
    }
    return result;
  }

  /**
   * Returns null when Camera.open throws, e.g. while another client holds the camera.
   */
  static Camera openCamera(int cameraId) {
    try {
      return Camera.open(cameraId);
    } catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Starts a session only with an open camera and a bound preview surface; the profile is fixed
   * for the whole session, and beginRecording can still clear the flags if space or the recorder
   * fails.
   */
  @Override
  public void startRecording() {
    if (recording) return;
    if (!initialized) return;
    if (camera == null) return;
    
    recordingProfile = getCamcorderProfile(getResolutionName());
    if (recordingProfile == null) return;
    
    recording = true;
    recordDurationNanos = 0;
    recordedBytes = 0;
    segmentCount = 0;
    beginRecording();
  }
  
  /**
   * Starts one segment; called by startRecording and, through startRunnable, after a size or
   * duration limit or a surface recreation. When free space is at the reserve it ends the whole
   * session, not just the segment.
   */
  private void beginRecording() {
    File fileStorage = storage.getDirectory();
    if (!recording) return;
    if (!initialized) return;
    if (camera == null) return;
    if (fileStorage == null) return;
    if (recordingProfile == null) return;
    
    long freeEstimate = getFreeBytes() - RESERVED_BYTES;
    if (Math.max(0, freeEstimate) == 0) {
      recordingProfile = null;
      recording = false;
      recordDurationNanos = 0;
      recordedBytes = 0;
      segmentCount = 0;
      return;
    }
    
    mediaRecorder = new MediaRecorder();
    // Caps each file at 2000 MiB (2,097,152,000 bytes); reaching the cap fires the info listener,
    // which closes this segment and starts the next one a second later.
    mediaRecorder.setMaxFileSize(2000 * 1024 * 1024l);
    mediaRecorder.setOnInfoListener(new OnInfoListener() {
      @Override public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED ||
            what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
          releaseRecorder();
          uiHandler.removeCallbacks(startRunnable);
          uiHandler.postDelayed(startRunnable, 1000);
        }
      }
    });
    // Any recorder error is logged and ends the session; only a media server death also shows a
    // toast.
    mediaRecorder.setOnErrorListener(new OnErrorListener() {
      @Override public void onError(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
          String message = context.getString(R.string.error_media_recorder,
              extra, context.getString(R.string.rc_app_name));
          Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        controller.host.getNetworkClient().logWarning(String.format("Camera server died what=%d extra=%d", what, extra));
        stopRecording();
      }
    });
    
    // The camera must be stopped and unlocked before MediaRecorder.setCamera can use it, and the
    // sources are set before setProfile, which sets the output format and encoders.
    camera.stopPreview();
    camera.unlock();
    mediaRecorder.setCamera(camera);
    mediaRecorder.setOrientationHint(displayRotation);
    boolean useExternalMic = Boolean.TRUE.equals(controller.host.settings.values.get("videoUseExternalMic"));
    mediaRecorder.setAudioSource(useExternalMic ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER);
    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    mediaRecorder.setProfile(recordingProfile);
    String quality = (String) controller.host.settings.values.get("videoQualityStr");
    float qualityScale = qualityScale(quality);
    // Quality below High lowers only the video bit rate, e.g. "Low" on a 17,000,000 profile gives
    // 4,250,000; "High" keeps the profile rate.
    if (qualityScale < 1) mediaRecorder.setVideoEncodingBitRate((int) (qualityScale * recordingProfile.videoBitRate));
    
    // Names the file from the local time, formatted with a fixed US locale.
    outputFile = FileUtil.newFile(fileStorage,
        "RC_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis()), ".mp4");
    mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
    // With a TextureView no holder is ever stored, so no preview surface is given to the recorder.
    if (surfaceHolder != null) mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
    
    try {
      mediaRecorder.prepare();
      mediaRecorder.start();
    } catch (Exception e) {
      controller.host.getNetworkClient().logException(e);
      mediaRecorder.reset();
      mediaRecorder.release();
      mediaRecorder = null;
      try {
        camera.lock();
        camera.startPreview();
      } catch (Exception ignored) {}
      recordingProfile = null;
      recording = false;
      recordDurationNanos = 0;
      recordedBytes = 0;
      segmentCount = 0;
      return;
    }
    
    // Each segment is published at its start with this start time, and again by releaseRecorder
    // when it ends.
    recordStartNanos = System.nanoTime();
    
    publishSegment();
    controller.notifyAdded(this);
  }
  
  /**
   * Closes the current segment, then reports the totals with the profile's frame size
   * (90,000,000,000 ns becomes 90.0 seconds), clears the session state and notifies the
   * controller.
   */
  @Override
  public void stopRecording() {
    if (!recording) return;
    releaseRecorder();
    controller.host.getNetworkClient().recordStats(segmentCount, recordDurationNanos / 1e9, recordedBytes,
        recordingProfile.videoFrameWidth, recordingProfile.videoFrameHeight);
    recording = false;
    recordingProfile = null;
    recordDurationNanos = 0;
    recordedBytes = 0;
    segmentCount = 0;
    controller.notifyRecordingStopped(this);
  }

  /**
   * Ends only the current segment and leaves recording set, so the caller decides whether the
   * session goes on; the pending start is removed first so no restart begins while this recorder
   * is torn down.
   */
  private void releaseRecorder() {
    if (!recording || mediaRecorder == null) return;
    
    uiHandler.removeCallbacks(startRunnable);
    ZipArchiveWriter.runWithTimeout(new Runnable() {
      @Override
      public void run() {
        try {
          mediaRecorder.stop();
          mediaRecorder.reset();
          mediaRecorder.release();
        } catch (Exception e) {}
      }
    });
    
    // Counters update after the recorder stops, so outputFile.length() sees the finished file;
    // publishSegment must run before recordStartNanos is overwritten, because it sends that start
    // time.
    recordDurationNanos += System.nanoTime() - recordStartNanos;
    ++segmentCount;
    if (outputFile != null) recordedBytes += outputFile.length();
    publishSegment();
    recordStartNanos = Long.MAX_VALUE;
    
    mediaRecorder = null;
    // Restarts the preview that beginRecording stopped before handing the camera to the recorder.
    camera.stopPreview();
    camera.startPreview();
    outputFile = null;
  }
  
  /**
   * Reports the current file with its size so far; between segments outputFile is null and nothing
   * is sent.
   */
  private void publishSegment() {
    if (outputFile == null) return;
    final MessageEvent addEvent = new MessageEvent();
    addEvent.videoChannelId = sourceId;
    addEvent.filename = outputFile.getName();
    addEvent.fileSize = outputFile.length();
    addEvent.rotation = displayRotation;
    controller.submitReport(addEvent, recordStartNanos);
  }
  
  @Override
  public boolean isRecording() {
    return recording;
  }

  @Override
  public boolean isInitialized() {
    return initialized;
  }
  
  @Override
  public boolean canStartPreview() {
    // True while a preview is opening, bound, or waiting for its surface: the cases getStatus
    // reports as 6 or 2.
    return initialized || opening || (camera != null && !initialized);
  }

  /**
   * Adds the running segment to the finished ones, e.g. 60 s already closed plus 15 s since
   * recordStartNanos gives 75.0.
   */
  @Override
  public double getRecordedSeconds() {
    long currentDurationNanos = recordStartNanos != Long.MAX_VALUE ? System.nanoTime() - recordStartNanos : 0;
    return (recordDurationNanos + currentDurationNanos) / 1e9;
  }
  
  /**
   * Free bytes above the reserve, times 8 by the shift, divided by the estimated bits per second:
   * 2,000,000,000 bytes at 8,000,000 bit/s gives 16,000,000,000 / 8,000,000 = 2000.
   */
  @Override
  public double getRemainingRecordHours() {
    String quality = (String) controller.host.settings.values.get("videoQualityStr");
    long bitRate = estimateBitRate(quality);
    long freeEstimate = getFreeBytes() - RESERVED_BYTES;
    return (Math.max(0, freeEstimate) << 3) / (double) bitRate;
  }
  
  /**
   * Creates the storage directory if it is missing so getFreeSpace measures its volume; returns 0
   * when the storage has no directory.
   */
  @Override
  public long getFreeBytes() {
    long result = 0;
    File fileStorage;
    if ((fileStorage = storage.getDirectory()) != null) {
      if (!fileStorage.exists()) fileStorage.mkdirs();
      result = fileStorage.getFreeSpace();
    }
    return result;
  }
  
  /**
   * Uses the same reserve rule as the poll and beginRecording.
   */
  @Override
  public boolean isStorageFull() {
    long freeEstimate = getFreeBytes() - RESERVED_BYTES;
    return Math.max(0, freeEstimate) == 0;
  }
  
  @Override
  public long getCurrentFileSize() {
    return (outputFile != null && recording) ? outputFile.length() : 0;
  }
  
  /**
   * The first call opens the camera on cameraHandler and finishes setup on the UI thread; later
   * calls with an open camera only reattach the view. The opening flag makes repeat calls during
   * the open do nothing.
   */
  @Override
  public void startPreview() {
    if (opening) return;
    if (hasMissingPermissions()) return;
    if (camera == null) {
      opening = true;
      uiHandler.postDelayed(pollRunnable, 1000);
      cameraHandler.post(new Runnable() {
        @Override
        public void run() {
          // Both outcomes are posted back to uiHandler, so opening and camera are written only on
          // the UI thread.
          final Camera foreground = openCamera(cameraId);
          if (foreground == null) uiHandler.post(new Runnable() {
            @Override public void run() { opening = false; }
          });
          if (foreground != null) uiHandler.post(new Runnable() {
            @Override
            public void run() {
              opening = false;
              camera = foreground;
              focusLocked = false;
              displayRotation = computeDisplayRotation();
              camera.setDisplayOrientation(displayRotation);
              
              ToggleMode forceFallbackMode = ConfigReader.getEnum(ToggleMode.class,
                  (String) controller.host.settings.values.get("otherExpertCameraCompatibilityMode1"),
                  ToggleMode.Automatic);
              ToggleMode textureViewMode = ConfigReader.getEnum(ToggleMode.class,
                  (String) controller.host.settings.values.get("otherExpertCameraCompatibilityMode2"),
                  ToggleMode.Automatic);
              ToggleMode pictureSizeMode = ConfigReader.getEnum(ToggleMode.class,
                  (String) controller.host.settings.values.get("otherExpertCameraCompatibilityMode3"),
                  ToggleMode.Automatic);
              // Automatic picks TextureView when any supported video size is at least 720 pixels
              // high; a null size list keeps SurfaceView.
              switch (textureViewMode) {
                case Enabled: useTextureView = true; break;
                case Disabled: useTextureView = false; break;
                case Automatic:
                  useTextureView = false;
                  List<Camera.Size> sizes = camera.getParameters().getSupportedVideoSizes();
                  if (sizes != null) for (Camera.Size item : sizes) if (item.height >= 720) {
                    useTextureView = true; break;
                  }
                  break;
              }
              
              // Automatic forces the preview fallback for the manufacturer checked here, unless
              // isSamsungFlagship matches the model.
              switch (forceFallbackMode) {
                case Enabled: forcePreviewFallback = true; break;
                case Disabled: forcePreviewFallback = false; break;
                case Automatic: forcePreviewFallback = Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG") && !isSamsungFlagship(); break;
              }

              // Automatic enables it only for the manufacturer and product prefix checked here.
              switch (pictureSizeMode) {
                case Enabled: pictureSizeFromVideo = true; break;
                case Disabled: pictureSizeFromVideo = false; break;
                case Automatic:
                  pictureSizeFromVideo = Build.MANUFACTURER.equalsIgnoreCase("ASUS") &&
                      Build.PRODUCT.toUpperCase().startsWith("RAZOR".toUpperCase());
                  break;
              }
              
              // Runs at most twice: it loops again only when setParameters is rejected while
              // Automatic had forced the fallback, which clears the flag and retries with the size
              // search.
              while (true) {
                CamcorderProfile profile = getCamcorderProfile(getResolutionName());
                if (profile == null) break;
                Camera.Parameters parameters = camera.getParameters();
                int previewWidth = profile.videoFrameWidth;
                int previewHeight = profile.videoFrameHeight;
                if (pictureSizeFromVideo) parameters.setPictureSize(
                    profile.videoFrameWidth, profile.videoFrameHeight);
                // Without the fallback, and when the camera lists separate video sizes, a preview
                // size is searched for; otherwise the profile's frame size is used as is.
                if (!forcePreviewFallback && parameters.getSupportedVideoSizes() != null) {
                  List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                  Camera.Size video = parameters.getPreferredPreviewSizeForVideo();
                  if (video != null && sizes != null) {
                    int maxPixels = video.width * video.height;
                    // Drops preview sizes with more pixels than the preferred video preview size,
                    // e.g. a preferred 1280x720 allows at most 921,600; this edits the list
                    // getSupportedPreviewSizes returned.
                    for (Iterator<Camera.Size> sizeIter = sizes.iterator(); sizeIter.hasNext();) {
                      Camera.Size size = sizeIter.next();
                      if (size.width * size.height > maxPixels) sizeIter.remove();
                    }
                    int targetHeight = profile.videoFrameHeight;
                    double targetAspectRatio = (double) profile.videoFrameWidth / profile.videoFrameHeight;
                    final double MAX_ASPECT_DIST = 0.001;
                    double MAX_HEIGHT_DIST = Double.MAX_VALUE;
                    Camera.Size closestItem = null;
                    // Picks the size of the same aspect whose height is closest to the profile's:
                    // for a 1920x1080 profile with 1280x720 and 640x360 left, 1280x720 wins (360
                    // against 720). The comparison is strict, so a tie keeps the earlier size.
                    if (sizes != null) for (Camera.Size size : sizes) {
                      double ar = (double) size.width / size.height;
                      if (Math.abs(ar - targetAspectRatio) > MAX_ASPECT_DIST) continue;
                      if (Math.abs(size.height - targetHeight) < MAX_HEIGHT_DIST) {
                        MAX_HEIGHT_DIST = Math.abs(size.height - targetHeight);
                        closestItem = size;
                      }
                    }
                    // If no size is within 0.001 of the aspect ratio, the closest height wins
                    // whatever its shape.
                    if (closestItem == null) {
                      MAX_HEIGHT_DIST = Double.MAX_VALUE;
                      if (sizes != null) for (Camera.Size size : sizes) {
                        if (Math.abs(size.height - targetHeight) < MAX_HEIGHT_DIST) {
                          MAX_HEIGHT_DIST = Math.abs(size.height - targetHeight);
                          closestItem = size;
                        }
                      }
                    }
                    if (closestItem != null) {
                      previewWidth = closestItem.width;
                      previewHeight = closestItem.height;
                    }
                  }
                }
                // If no size survived the filters, the profile's frame size is requested as is.
                parameters.setPreviewSize(previewWidth, previewHeight);
                try {
                  camera.setParameters(parameters);
                  break;
                } catch (Throwable e) {
                  ToggleMode fallbackMode = ConfigReader.getEnum(ToggleMode.class,
                      (String) controller.host.settings.values.get("otherExpertCameraCompatibilityMode1"),
                      ToggleMode.Automatic);
                  if (forcePreviewFallback && fallbackMode == ToggleMode.Automatic) {
                    forcePreviewFallback = false;
                  } else break;
                }
              }
              
              // Focus and exposure are applied after the preview size, then listeners are told and
              // the view attached; the preview starts only once its surface exists.
              applyCameraParameters();
              controller.notifyPreviewReady(VideoCameraSource.this);
              attachPreviewView();
            }
          });
        }
      });
    } else {
      attachPreviewView();
      controller.notifyPreviewReady(VideoCameraSource.this);
    }
  }
  
  /**
   * Full teardown runs unless a recording is active and retryCount is 1, in which case the camera
   * is kept; either way a task already completed with Success is returned.
   */
  @Override
  public Task<OpResult> setRetryCount(int retryCount) {
    if (!recording || retryCount != 1) {
      stopRecording();
      detachPreviewView();
      uiHandler.removeCallbacks(pollRunnable);
      if (camera != null) {
        camera.release();
        camera = null;
      }
    }
    Task<OpResult> result = new Task<>(controller.executor);
    result.set(OpResult.Success);
    return result;
  }
  
  @Override
  public void setCallback(Listener listener) {
    // The listener must be a ValueHolder; its target becomes the container for preview views.
    previewContainer = ((ValueHolder) listener).target;
  }
  
  /**
   * Adds at most one preview view and needs both an open camera and a container; the container's
   * aspect ratio is set from the current profile and rotation before the view goes in.
   */
  final void attachPreviewView() {
    if (camera == null) return;
    if (previewContainer == null) return;
    if (previewView != null) return;
    previewContainer.setAspectRatio(getPreviewAspectRatio());
    if (!useTextureView) {
      SurfaceView view = new SurfaceView(context);
      SurfaceHolder holder = view.getHolder();
      if (holder != null) {
        holder.addCallback(new SurfaceCallback());
        previewContainer.addView(view);
      }
      previewView = view;
    } else {
      TextureView view = new TextureView(context);
      view.setSurfaceTextureListener(new TextureCallback());
      previewContainer.addView(view);
      previewView = view;
    }
    // The new view starts at the requested visibility, without animation.
    previewView.setAlpha(previewShown ? 1 : 0);
  }

  /**
   * Ends the current segment, stops the preview and removes the view; initialized drops to false,
   * so startRecording refuses until a new surface is bound, while an ongoing session stays flagged
   * and resumes on the next surface.
   */
  @Override
  public void detachPreviewView() {
    if (camera == null) return;
    if (previewContainer == null) return;
    if (previewView == null) return;
    releaseRecorder();
    try { camera.stopPreview(); } catch (Exception ignored) {}
    View oldView = previewView;
    previewView = null;
    previewContainer.removeView(oldView);
    previewView = null;
    surfaceHolder = null;
    initialized = false;
  }
  
  /**
   * Stores the visibility and fades an existing view over 250 ms; a view created later takes it up
   * in attachPreviewView.
   */
  @Override
  public void setAutoSync(boolean value) {
    previewShown = value;
    if (previewView != null) previewView.animate().alpha(value ? 1 : 0).setDuration(250).start();
  }

  /**
   * Builds the display label for a choice id under a setting path; unknown paths give "", and the
   * "resolution" label shows the profile's frame size, or 0 by 0 with no profile.
   */
  @Override
  public String resolveDriveId(String path, String id) {
    if (path == null) return null;
    switch (path) {
      case "resolution": {
        String name = id.equals("High") ? context.getString(R.string.live_video_resolution_high) : id;
        CamcorderProfile profile = getCamcorderProfile(id);
        int width = profile != null ? profile.videoFrameWidth : 0;
        profile = getCamcorderProfile(id);
        int height = profile != null ? profile.videoFrameHeight : 0;
        return context.getString(R.string.live_video_resolution, name, width, height);
      }
      case "focusMode":
        switch (id) {
          case "Infinity": return context.getString(R.string.live_video_focus_infinity);
          case "Fixed": return context.getString(R.string.live_video_focus_fixed);
          case "Auto":
          default:
            return context.getString(R.string.live_video_focus_auto);
        }
      case "quality": {
        int qualityName;
        switch (id) {
          case "Medium": qualityName = R.string.live_video_quality_medium; break;
          case "Low": qualityName = R.string.live_video_quality_low; break;
          case "High":
          default: qualityName = R.string.live_video_quality_high; break;
        }
        // Bits per second times 3600 over 8 gives bytes per hour, e.g. 8,628,000 becomes
        // 3,882,600,000.
        return context.getString(qualityName) + " (" +
            UnitFormats.getInstance().sizeFormat.bytesPerHour(estimateBitRate(id) * 3600L / 8L) +
            context.getString(R.string.units_per_hour_postfix) + ")";
      }
      case "fps":
        return id + " " + context.getString(R.string.units_fps);
      case "exposureCompensation":
        // Ids are thousandths of an EV, so "500" shows "+0.50" and "-1000" shows "-1.00".
        int value = ConfigReader.getInt(id, 0);
        if (value == 0) return context.getString(R.string.live_video_exposure_normal);
        else return context.getString(R.string.live_video_exposure_compensation) +
            String.format(" %+.2f", (value / 1e3f));
      case "localStoragePath":
        return StorageResolver.resolve(id, storages).toDisplayPath(controller.host, false);
      default:
        return "";
    }
  }
  
  /**
   * Lists the ids offered under a setting path, or null for paths without choices.
   */
  @Override
  public List<String> listChildren(String path) {
    if (path == null) return null;
    switch (path) {
      case "resolution":
        ArrayList<String> resolutions = new ArrayList<>();
        for (String name : RESOLUTION_NAMES) if (isProfileAvailable(name)) resolutions.add(name);
        return resolutions;
      case "focusMode":
        ArrayList<String> result = new ArrayList<>();
        for (String name : FOCUS_MODE_NAMES) if (isFocusModeSupported(name)) result.add(name);
        return result;
      case "quality":
        ArrayList<String> result2 = new ArrayList<>();
        result2.add("High");
        result2.add("Medium");
        result2.add("Low");
        return result2;
      case "exposureCompensation":
        ArrayList<String> result3 = new ArrayList<>();
        if (camera != null) {
          Camera.Parameters parameters = camera.getParameters();
          int minCompensation = parameters.getMinExposureCompensation();
          int maxCompensation = parameters.getMaxExposureCompensation();
          float compensationStep = parameters.getExposureCompensationStep();
          // A camera reporting 0 for either limit gets no choices; otherwise each index becomes
          // thousandths of an EV, e.g. step 0.5 over -2..2 gives "-1000", "-500", "0", "500",
          // "1000".
          if (minCompensation == 0 || maxCompensation == 0) ; // Do nothing.
          else for (int i = minCompensation; i <= maxCompensation; ++i)
            result3.add(Integer.toString(Math.round(i * compensationStep * 1e3f)));
        }
        return result3;
      case "localStoragePath":
        ArrayList<String> result4 = new ArrayList<>();
        for (FileStore storage : storages) result4.add(storage.getId());
        return result4;
      default:
        return null;
    }
  }
  
  /**
   * Returns the current value for a path; resolution and focus are corrected to what the open
   * camera supports, and a missing exposure setting reads as "0".
   */
  @Override
  public String getParentId(String path) {
    if (path == null) return null;
    switch (path) {
      case "resolution": return getResolutionName();
      case "focusMode": return getFocusModeName();
      case "quality": return (String) controller.host.settings.values.get("videoQualityStr");
      case "exposureCompensation":
        Integer intValue = (Integer) controller.host.settings.values.get("videoExposureCompensation");
        return Integer.toString((intValue != null ? intValue : 0));
      case "localStoragePath":
        return storage.getId();
      default: return null;
    }
  }
  
  /**
   * Stores the chosen id under the path's setting key and returns initialized for resolution and
   * focus, false for the rest. Exposure is applied to the open camera at once, and a storage
   * change replaces the storage used by later segments.
   */
  @Override
  public boolean hasChild(String path, String id) {
    if (path == null) return false;
    switch (path) {
      case "resolution":
        controller.host.settings.setString("videoResolutionStr", id);
        return initialized;
      case "focusMode":
        controller.host.settings.setString("videoFocusModeStr", id);
        return initialized;
      case "quality":
        controller.host.settings.setString("videoQualityStr", id);
        return false;
      case "exposureCompensation":
        controller.host.settings.setInt("videoExposureCompensation", ConfigReader.getInt(id, 0));
        applyCameraParameters();
        return false;
      case "localStoragePath":
        storage = StorageResolver.resolve(id, storages);
        controller.host.settings.setString("videoStorageId", id);
        return false;
      default: return false;
    }
  }
  
  /**
   * Matches Build.MODEL against SAMSUNG_MODELS by case-insensitive prefix, so models with extra
   * suffixes still match.
   */
  private static boolean isSamsungFlagship() {
    if (!Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) return false;
    String model = Build.MODEL.toUpperCase();
    for (String flagship : SAMSUNG_MODELS) if (model.startsWith(flagship.toUpperCase())) return true;
    return false;
  }
  
  /**
   * Reads the on/off state of a switch path; the camera-backed switches read false when no camera
   * is open.
   */
  @Override
  @TargetApi(15)
  public boolean isFolder(String path) {
    if (path == null) return false;
    switch (path) {
      case "externalMic": return Boolean.TRUE.equals(controller.host.settings.values.get("videoUseExternalMic"));
      // With no front camera, frontCameraId is MAX_VALUE and never equals cameraId.
      case "frontFacingCamera": return frontCameraId == cameraId;
      case "focusLock": return focusLocked;
      case "exposureLock": return (camera != null) && camera.getParameters().getAutoExposureLock();
      case "stabilization": return (camera != null) && (Build.VERSION.SDK_INT >= 15) && camera.getParameters().getVideoStabilization();
      case "enabled": return isEnabled();
      default: return false;
    }
  }
  
  /**
   * Applies a switch only when the value differs from isFolder's state and returns false for such
   * a no-op; a true result comes from "enabled" every time it changes, and from
   * "frontFacingCamera" while a preview runs.
   */
  @Override
  @TargetApi(15)
  public boolean getBoolean(String path, boolean value) {
    if (path == null) return false;
    if (isFolder(path) == value) return false;
    switch (path) {
      case "externalMic":
        controller.host.settings.setBoolean("videoUseExternalMic", value);
        return false;
      case "frontFacingCamera":
        // Only cameraId and the setting change here; the camera already open is not replaced.
        cameraId = value ? frontCameraId : backCameraId;
        controller.host.settings.setBoolean("videoUseFrontCamera", value);
        return initialized;
      case "focusLock":
        if (camera != null) {
          focusLocked = value;
          // Locking runs one autofocus pass and holds focus where it ends; unlocking cancels it,
          // which resumes continuous focus when that mode is set.
          if (value) camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override public void onAutoFocus(boolean success, Camera camera) {}
          });
          else camera.cancelAutoFocus();
        }
        return false;
      case "exposureLock":
        if (camera != null) {
          Camera.Parameters parameters = camera.getParameters();
          parameters.setAutoExposureLock(value);
          camera.setParameters(parameters);
        }
        return false;
      case "stabilization":
        if (camera != null && Build.VERSION.SDK_INT >= 15) {
          Camera.Parameters parameters = camera.getParameters();
          parameters.setVideoStabilization(value);
          camera.setParameters(parameters);
        }
        return false;
      case "enabled":
        settings.isEnabled = value;
        settings.hasPending = false;
        return true;
      default: return false;
    }
  }
  
  /**
   * Reports whether a path is available for this device and camera; any exception from the camera
   * parameters yields false.
   */
  @Override
  @TargetApi(15)
  public boolean isTrashed(String path) {
    if (path == null) return false;
    try {
      switch (path) {
        case "resolution":
        case "quality":
        case "localStoragePath":
        case "externalMic":
        case "focusMode":
          return camera != null;
        case "frontFacingCamera":
          return camera != null && frontCameraId != Integer.MAX_VALUE;
        // Focus lock is offered only while the camera is in continuous video focus mode.
        case "focusLock": return (camera != null) && camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        case "exposureLock": return (camera != null) && camera.getParameters().isAutoExposureLockSupported();
        case "exposureCompensation": return (camera != null) && camera.getParameters().getMaxExposureCompensation() != 0;
        case "stabilization": return (camera != null) && (Build.VERSION.SDK_INT >= 15) && camera.getParameters().isVideoStabilizationSupported();
        case "enabled": return true;
      }
    } catch (Exception ignored) {}
    return false;
  }
  
  /**
   * Reports whether a path can be changed now: choice lists need a running preview, no recording
   * and more than one choice, while exposure and the lock switches may change during a recording.
   */
  @Override
  public boolean isStarred(String path) {
    if (path == null) return false;
    switch (path) {
      case "externalMic":
      case "frontFacingCamera": return initialized && !recording;
      case "focusLock":
      case "exposureLock":
      case "stabilization": return initialized;
      case "localStoragePath":
      case "focusMode":
      case "resolution":
      case "quality": {
        List<String> children = listChildren(path);
        return initialized && !recording && children != null && children.size() > 1;
      }
      case "fps": return false;
      case "exposureCompensation": {
        List<String> children = listChildren(path);
        return initialized && children != null && children.size() > 1;
      }
      // "enabled" stays changeable while the source is disabled, so it can be turned back on.
      case "enabled": return (initialized && !recording) || !isEnabled();
      default: return false;
    }
  }
  
  @Override
  public boolean isSyncing() {
    // True for a display rotation of 0, and for 180 from API 17 on.
    return (displayRotation == 0) || (Build.VERSION.SDK_INT >= 17 && (displayRotation == 180));
  }

  @Override
  public boolean isEmpty() {
    return initialized;
  }

  /**
   * All three permissions are required; startPreview does nothing while any is missing.
   */
  @Override
  public boolean hasMissingPermissions() {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
  }
  
  /**
   * Recomputes the rotation and applies it to the open camera; a segment already running keeps the
   * orientation hint it started with.
   */
  @Override
  public void setDeviceRotation(int rotation) {
    deviceRotation = rotation;
    displayRotation = computeDisplayRotation();
    try {
      if (camera != null) camera.setDisplayOrientation(displayRotation);
    } catch (Exception e) {}
  }
  
  /**
   * Combines the camera's mounted orientation, the device rotation and the expert extra rotation.
   * Back camera: (360 + orientation - device - offset) % 360, so 90 and 90 give 0. Front camera is
   * mirrored: orientation 270 with device 0 gives 270, then 360 - 270 = 90.
   */
  final int computeDisplayRotation() {
    if (cameraError) return 0;
    Camera.CameraInfo info = new Camera.CameraInfo();
    try {
      Camera.getCameraInfo(cameraId, info);
    } catch (Exception e) {
      cameraError = true;
      return 0;
    }
    Integer rotationOffset = (Integer) controller.host.settings.values.get("otherExpertCameraExtraRotation");
    if (rotationOffset == null) rotationOffset = 0;
    int cameraRotation = info.orientation;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      int cameraRelativeRotation = (cameraRotation + (deviceRotation + rotationOffset) % 360) % 360;
      return (360 - cameraRelativeRotation) % 360;
    }
    int cameraRelativeRotation = (360 + (cameraRotation - deviceRotation - rotationOffset)) % 360;
    return (cameraRelativeRotation + 360) % 360;
  }
  
  /**
   * Sets the recording hint, focus mode and exposure compensation in one setParameters call; runs
   * after the camera opens and whenever exposure changes.
   */
  final void applyCameraParameters() {
    if (camera != null) {
      Camera.Parameters parameters = camera.getParameters();
      parameters.setRecordingHint(true);
      String desiredFocusMode = toFocusModeValue(getFocusModeName());
      List<String> supportedFocusModes = parameters.getSupportedFocusModes();
      // An unsupported or missing mode falls back to the camera's first listed mode; with no list,
      // focus is left untouched.
      if (supportedFocusModes == null) desiredFocusMode = null;
      else if (desiredFocusMode == null || !supportedFocusModes.contains(desiredFocusMode))
        desiredFocusMode = (supportedFocusModes.size() > 0) ? supportedFocusModes.get(0) : null;
      if (desiredFocusMode != null) parameters.setFocusMode(desiredFocusMode);
      // The stored thousandths of an EV become a step index, rounded and clamped: 1000 at step
      // 0.333 gives 3.003, rounded to 3. Cameras without a compensation range are skipped.
      if (parameters.getMaxExposureCompensation() != 0) {
        Integer evInt = (Integer) controller.host.settings.values.get("videoExposureCompensation");
        float ev = ((evInt != null ? evInt : 0) / 1e3f);
        float evIndex = ev / parameters.getExposureCompensationStep();
        int compensation = Math.max(parameters.getMinExposureCompensation(),
            Math.min(parameters.getMaxExposureCompensation(), Math.round(evIndex)));
        parameters.setExposureCompensation(compensation);
      }
      camera.setParameters(parameters);
    }
  }
  
  /**
   * Width over height of the recording profile, swapped for 90 and 270, so a 1920x1080 profile
   * gives 0.5625 in portrait; 1 when there is no profile.
   */
  private float getPreviewAspectRatio() {
    CamcorderProfile profile = getCamcorderProfile(getResolutionName());
    if (profile == null) return 1;
    return (displayRotation != 90 && displayRotation != 270) ? (float) profile.videoFrameWidth / profile.videoFrameHeight :
      (float) profile.videoFrameHeight / profile.videoFrameWidth;
  }

  /**
   * Tears down through setRetryCount(0), which always takes the teardown branch, then stops the
   * camera thread.
   */
  @Override
  public void close() {
    setRetryCount(0);
    cameraHandler.getLooper().quit();
  }

}
