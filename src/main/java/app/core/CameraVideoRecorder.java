/*
 * Records camera2 video into a series of MP4 segment files through MediaRecorder, and shows a live
 * preview in a TextureView. cancel opens the camera and adds the preview view. When the surface is
 * ready, restartPreviewSession configures a preview-only session and sets initialized. resetState
 * then starts recording: prepareRecorder replaces that session with one feeding both the preview
 * and recorder surfaces. stopCapture ends a segment and returns to preview, flush reports the
 * totals and ends the recording, and getResults tears everything down. A handler polls free space
 * every second, and settings read from app.settings are pushed into the repeating capture request
 * by updateRepeatingRequest.
 */
package app.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.valrinia.pro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@TargetApi(21)
public class CameraVideoRecorder extends ApiSession {
	private static final String TAG = CameraVideoRecorder.class.getSimpleName();
	/**
	 * Candidate resolutions in the order listChildren offers them; each maps to a CamcorderProfile
	 * quality through toQuality and is kept only if hasProfile accepts it for the current camera.
	 */
	private static final String[] resolutionNames = new String[] { "High", "4K", "1080p", "720p", "480p" };
	/**
	 * "Auto" becomes continuous-video autofocus and "Infinity" becomes autofocus off with focus
	 * distance zero, in both supportsFocusMode and updateRepeatingRequest.
	 */
	private static final String[] focusModeNames = new String[] { "Auto", "Infinity" };
	
	private final Context context;
	private final AppContext app;
	/**
	 * Receives notifyAdded and submitReport calls, and supplies the dispatcher and the executor
	 * used for returned tasks.
	 */
	private final LogSessionManager host;
	private final PendingRequest settings;
	private final int cameraSlot;
	
	/**
	 * Running totals over all segments of one recording; reset to zero whenever a recording
	 * starts, ends or fails to start.
	 */
	private long elapsedNanos, fileBytes;
	/**
	 * deviceRotation is set through setRetryCount; displayRotation is derived from it by
	 * computeRotation and drives the recorder orientation hint, the preview transform and
	 * isHidden.
	 */
	private int segmentCount, displayRotation, deviceRotation;
	/**
	 * Filled once in the constructor from LENS_FACING; cameras reporting any other facing, or
	 * none, are in neither list.
	 */
	private List<String> frontCameraIds, backCameraIds;
	private final Handler handler;

	/**
	 * segmentRunnable starts the next segment; storagePollRunnable checks free space once a second
	 * from the time cancel starts opening the camera until getResults removes it.
	 */
	private final Runnable
		segmentRunnable,
		storagePollRunnable;
	
	private final CameraManager cameraManager;
	private String cameraId;
	private final List<FileStore> storageLocations;
	private FileStore storage;
	/**
	 * recording spans all segments of one recording; opening covers the wait for the openCamera
	 * callback; initialized means a preview-only session has been configured.
	 */
	private boolean recording, opening, initialized,
		previewVisible, focusLocked, exposureLocked;
	
	private CameraDevice cameraDevice;
	private CameraCharacteristics cameraCharacteristics;
	private CaptureRequest.Builder captureRequestBuilder;
	private MediaRecorder mediaRecorder;
	private CameraCaptureSession captureSession;
	private AspectRatioLayout cameraView;
	private TextureView textureView;
	private SurfaceTexture surfaceTexture;
	private Surface previewSurface, recorderSurface;
	
	private CamcorderProfile camcorderProfile;
	private File outputFile;
	/**
	 * Long.MAX_VALUE means no segment is running, so getLatitude adds no in-progress time.
	 */
	private long recordStartNanos = Long.MAX_VALUE;

	/**
	 * Reacts to the preview surface: availability starts a preview session, a size change
	 * recomputes the transform, and destruction posts run, so retry tears the preview down on the
	 * handler instead of inside the callback.
	 */
	final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener, Runnable {
		@Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			if (cameraDevice != null)
				try {
					// Stored for restartPreviewSession and prepareRecorder, which both wrap this
					// texture in new Surface objects.
					surfaceTexture = surface;
					restartPreviewSession();
				} catch (Exception ex) { }
		}

		@Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			if (textureView == null || getProfile(getResolutionName()) == null)
				return;
			CamcorderProfile cp = getProfile(getResolutionName());
			// Aspect ratio is frame width over height, inverted when the display is rotated 90 or
			// 270; a 1920x1080 profile gives 1.778 at rotation 0 and 0.5625 at rotation 90.
			float r = cp == null ? 1 : (displayRotation == 90 || displayRotation == 270) ?
				(float)cp.videoFrameHeight/cp.videoFrameWidth : (float)cp.videoFrameWidth/cp.videoFrameHeight;
			int w = textureView.getWidth(), h = textureView.getHeight();
			Matrix m = new Matrix();
			// Only for device rotations 90 and 270 is the texture scaled by 1/r and r around its
			// centre, then rotated by deviceRotation minus 180 (-90 or 90); otherwise the identity
			// matrix clears any earlier transform.
			if (deviceRotation == 90 || deviceRotation == 270) {
				m.postScale(1/r, r, w/2f, h/2f);
				m.postRotate(deviceRotation - 180, w/2f, h/2f);
			}
			textureView.setTransform(m);
			cameraView.setAspectRatio(r);
		}

		@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			handler.post(this);
			// Returning true leaves releasing the SurfaceTexture to the TextureView.
			return true;
		}

		@Override public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

		@Override public void run() { retry(); }
	}
	
	public CameraVideoRecorder(Context context, AppContext host, PendingRequest settings, int cameraSlot) {
		this.context = context;
		this.app = host;
		this.host = host.getLogSessionManager();
		this.settings = settings;
		this.cameraSlot = cameraSlot;

		// The no-argument Handler binds to the constructing thread's Looper, so every posted
		// runnable here runs on that thread.
		handler = new Handler();

		elapsedNanos = fileBytes = segmentCount = displayRotation = deviceRotation = 0;
		frontCameraIds = new ArrayList<>();
		backCameraIds = new ArrayList<>();
		
		segmentRunnable = new Runnable() {
			@Override public void run() {
				prepareRecorder();
			}
		};
		
		storagePollRunnable = new Runnable() {
			@Override public void run() {
				// max(0, free - 500 MiB) is zero when at most 524,288,000 bytes are free, so the
				// recording is flushed. The poll reschedules itself either way and keeps running
				// until removed.
				if (Math.max(0, getFileSize() - 500 * 1024 * 1024) == 0 && recording)
					flush();
				handler.postDelayed(storagePollRunnable, 1000);
			}
		};
		
		cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
		if (cameraManager != null)
			try {
				// A CameraAccessException stops the scan, leaving the lists with whatever was
				// collected so far.
				for (String cameraId : cameraManager.getCameraIdList()) {
					CameraCharacteristics cch = cameraManager.getCameraCharacteristics(cameraId);
					Integer lfi = cch.get(CameraCharacteristics.LENS_FACING);
					if (lfi == null)
						continue;
					switch (lfi) {
					case CameraCharacteristics.LENS_FACING_FRONT: frontCameraIds.add(cameraId); break;
					case CameraCharacteristics.LENS_FACING_BACK: backCameraIds.add(cameraId); break;
					}
				}
			} catch (CameraAccessException ex) { }
		
		cameraId = (String)app.settings.values.get("videoCameraId");
		// A saved ID is kept only if it is still an enumerated front or back camera; otherwise the
		// first back camera is used, then the first front. With no cameras the saved value,
		// possibly null, stays.
		if (cameraId == null || !(frontCameraIds.contains(cameraId) || backCameraIds.contains(cameraId))) {
			if (backCameraIds.size() > 0)
				cameraId = backCameraIds.get(0);
			else if (frontCameraIds.size() > 0)
				cameraId = frontCameraIds.get(0);
		}
		
		storageLocations = this.app.listStorageDirs();
		storage = StorageResolver.resolve((String)app.settings.values.get("videoStorageId"), storageLocations);
	}
	
	/**
	 * The camera ID must parse as an integer, with Integer.MAX_VALUE as the failure sentinel, and
	 * the name must map to a quality. Any exception, such as a null name in the switch, gives
	 * false.
	 */
	private boolean hasProfile(final String name) {
		try {
			int quality = toQuality(name), cameraId = ConfigReader.getInt(this.cameraId, Integer.MAX_VALUE);
			return cameraId != Integer.MAX_VALUE && quality != Integer.MAX_VALUE
				&& CamcorderProfile.hasProfile(cameraId, quality);
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Unknown names give Integer.MAX_VALUE, which hasProfile treats as unsupported; "4K" drops to
	 * QUALITY_HIGH below Lollipop.
	 */
	private static int toQuality(final String name) {
		switch (name) {
		case "High": return CamcorderProfile.QUALITY_HIGH;
		case "1080p": return CamcorderProfile.QUALITY_1080P;
		case "720p": return CamcorderProfile.QUALITY_720P;
		case "480p": return CamcorderProfile.QUALITY_480P;
		case "4K":
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				return CamcorderProfile.QUALITY_2160P;
			return CamcorderProfile.QUALITY_HIGH;
		}
		return Integer.MAX_VALUE;
	}
	
	/**
	 * Falls back to QUALITY_HIGH when the named quality is unsupported, and gives null when the
	 * camera ID isn't numeric or CamcorderProfile.get throws.
	 */
	private CamcorderProfile getProfile(final String name) {
		try {
			int cameraId = ConfigReader.getInt(this.cameraId, Integer.MAX_VALUE);
			return (cameraId == Integer.MAX_VALUE) ?
				null : CamcorderProfile.get(cameraId, hasProfile(name) ? toQuality(name) : CamcorderProfile.QUALITY_HIGH);
		} catch (Exception ex) {
			return null;
		}
	}
	
	private String getResolutionName() {
		String name = (String)app.settings.values.get("videoResolutionStr");
		// Validated only once the camera is open: an unsupported saved name becomes "1080p" if
		// available, else "High". Before opening, the saved value, possibly null, is returned as
		// is.
		if (cameraDevice != null && !hasProfile(name))
			return hasProfile("1080p") ? "1080p" : "High";
		return name;
	}

	/**
	 * Scales only the video bit rate: "Medium" halves it, "Low" quarters it, and anything else,
	 * "High" included, keeps it whole.
	 */
	private static float getQualityScale(final String name) {
		switch (name) {
		case "Medium": return 0.5f;
		case "Low": return 0.25f;
		default: return 1;
		}
	}
	
	/**
	 * With audio 128,000 and video 17,000,000 bit/s, "Medium" gives 128,000 + 8,500,000 =
	 * 8,628,000. With no profile the result is Long.MAX_VALUE, which drives getLongitude toward
	 * zero.
	 */
	private long getBitRate(final String qualityName) {
		CamcorderProfile cp = getProfile(getResolutionName());
		if (cp == null)
			return Long.MAX_VALUE;
		
		float s = getQualityScale(qualityName);
		return (long)(cp.audioBitRate + s * cp.videoBitRate);
	}

	private boolean supportsFocusMode(final String name) {
		if (cameraCharacteristics == null || name == null)
			return false;
		
		int[] modes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
		if (modes != null)
			for (int af : modes) {
				if (name.equals("Auto") && af == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
					return true;
				if (name.equals("Infinity") && af == CameraCharacteristics.CONTROL_AF_MODE_OFF)
					return true;
			}
		return false;
	}
	
	private String getFocusMode() {
		String mode = (String)app.settings.values.get("videoFocusModeStr");
		// An unsupported saved mode falls back to "Infinity", then "Auto", then an empty string.
		// Before characteristics are known, the saved value is returned unchecked.
		if (cameraCharacteristics != null && !supportsFocusMode(mode))
			mode = supportsFocusMode("Infinity") ? "Infinity" : supportsFocusMode("Auto") ? "Auto" : "";
		return mode;
	}
	
	/**
	 * Starts a recording, ignored while already recording or before the preview is initialized.
	 * recording must be true before prepareRecorder, which returns early otherwise.
	 */
	@Override
	public void resetState() {
		if (recording)
			return;
		if (initialized && cameraDevice != null) {
			camcorderProfile = getProfile(getResolutionName());
			if (camcorderProfile != null) {
				elapsedNanos = fileBytes = segmentCount = 0;
				recording = true;
				prepareRecorder();
			}
		}
	}

	/**
	 * Starts one segment: builds a MediaRecorder for the current profile and storage, then
	 * replaces the preview session with one targeting both the preview and recorder surfaces.
	 * Recording begins in onConfigured.
	 */
	private void prepareRecorder() {
		File directory = storage.getSourceFile();
		if (!recording || !initialized || cameraDevice == null || directory == null || previewSurface == null || camcorderProfile == null)
			return;
		// keep 500 MB of free space in reserve
		if (Math.max(0, getFileSize() - 500 * 1024 * 1024) == 0) {
			// Stopping here sends none of the progress report that flush sends.
			recording = false;
			camcorderProfile = null;
			elapsedNanos = fileBytes = segmentCount = 0;
			return;
		}
		
		mediaRecorder = new MediaRecorder();
		// Each file is capped at 2,097,152,000 bytes. Hitting the cap ends the segment and queues
		// the next one a second later, though the preview restart inside stopCapture may replace
		// that with its own 250 ms post.
		mediaRecorder.setMaxFileSize(2000 * 1024 * 1024L);
		mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override public void onInfo(MediaRecorder mr, int what, int extra) {
				switch (what) {
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
					stopCapture();
					handler.removeCallbacks(segmentRunnable);
					handler.postDelayed(segmentRunnable, 1000);
					return;
				default: break; /* do nothing */
				}
			}
		});
		mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override public void onError(MediaRecorder mr, int what, int extra) {
				// Only a server-died error shows the toast, but every error is reported with the
				// same event text and ends the recording.
				if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED)
					Toast.makeText(context, context.getString(R.string.error_media_recorder,
						extra, context.getString(R.string.rc_app_name)), Toast.LENGTH_LONG).show();
				app.getNetworkClient().sendEvent(String.format(Locale.US,
					"Camera server died what=%d extra=%d", what, extra));
				flush();
			}
		});

		// Applied per segment, so a rotation change takes effect from the next file.
		mediaRecorder.setOrientationHint(displayRotation);
		Boolean externalMic = (Boolean)app.settings.values.get("videoUseExternalMic");
		mediaRecorder.setAudioSource((externalMic == null ? false : externalMic) ?
			MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

		// setProfile has to follow the source calls in MediaRecorder's required order, and the
		// bit-rate override comes after it so the profile doesn't overwrite it; for example, "Low"
		// turns 17,000,000 into 4,250,000.
		mediaRecorder.setProfile(camcorderProfile);
		float f = getQualityScale((String)app.settings.values.get("videoQualityStr"));
		if (f < 1)
			mediaRecorder.setVideoEncodingBitRate((int)(f * (float)camcorderProfile.videoBitRate));
		// Names use local time to the second; createUniqueFile separates segments started within
		// the same second.
		String filename = "RC_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis());
		outputFile = FileUtils2.createUniqueFile(directory, filename, ".mp4");
		mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
		
		try {
			// getSurface is only valid after prepare. The old session and preview surface are
			// discarded because the new session must list both surfaces.
			mediaRecorder.prepare();
			if (captureSession != null) {
				captureSession.abortCaptures();
				captureSession.close();
				captureSession = null;
			}
			if (previewSurface != null)
				previewSurface.release();
						
			// Sizes the preview buffer to the camera output size closest to the profile's frame.
			Size megaPixels = chooseOutputSize();
			if (megaPixels != null)
				surfaceTexture.setDefaultBufferSize(megaPixels.getWidth(), megaPixels.getHeight());
			previewSurface = new Surface(surfaceTexture);
			recorderSurface = mediaRecorder.getSurface();
			// Captured so the callbacks can tell whether the recorder they were built for is still
			// current.
			final MediaRecorder recorder = mediaRecorder;
			cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recorderSurface), new CameraCaptureSession.StateCallback() {
				@Override public void onConfigured(CameraCaptureSession session) {
					// A recording stopped while this session was configuring has released its recorder.
					if (mediaRecorder != recorder) {
						session.close();
						return;
					}
					try {
						captureSession = session;
						captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
						captureRequestBuilder.addTarget(previewSurface);
						captureRequestBuilder.addTarget(recorderSurface);
						updateRepeatingRequest(false);
						// Starts only after the repeating request feeds the recorder surface; the
						// start time taken right after is what notifySegment reports with the new
						// file.
						mediaRecorder.start();
						recordStartNanos = System.nanoTime();
						notifySegment();
						host.notifyAdded(CameraVideoRecorder.this);
					} catch (CameraAccessException ex) { }
				}

				// A stale configuration failure is ignored; only a failure for the current
				// recorder ends the recording.
				@Override public void onConfigureFailed(CameraCaptureSession session) {
					if (mediaRecorder == recorder)
						flush();
				}
			}, null);
		} catch (Exception ex) {
			app.getNetworkClient().sendException(ex);
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			recorderSurface = null;
			camcorderProfile = null;
			elapsedNanos = fileBytes = segmentCount = 0;
			recording = false;
		}
	}
	
	@Override
	public boolean isReady() {
		return frontCameraIds.size() > 0 || backCameraIds.size() > 0;
	}
	
	/**
	 * Ends a recording: the last segment is stopped first so the totals include it, then they are
	 * reported in seconds (90,500,000,000 ns gives 90.5) and reset.
	 */
	@Override
	public void flush() {
		if (!recording)
			return;
		stopCapture();
		
		app.getNetworkClient().sendProgress(
			segmentCount, elapsedNanos / 1000000000.0,
			fileBytes, camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
		recording = false;
		camcorderProfile = null;
		elapsedNanos = fileBytes = segmentCount = 0;
		host.notifyAdded(this);
	}
	
	/**
	 * Ends the current segment and adds its duration, file size and count to the running totals.
	 * It is a no-op without a recorder. A recorder whose session is still configuring is only
	 * released.
	 */
	private void stopCapture() {
		if (!recording || mediaRecorder == null)
			return;
		if (captureSession == null) {
			releaseRecorder();
			return;
		}
		// Keeps a queued next segment from starting after this one is stopped.
		handler.removeCallbacks(segmentRunnable);
		try {
			// Failures here are ignored so the totals and cleanup below still run.
			captureSession.abortCaptures();
		} catch (CameraAccessException ex) { }
		try {
			mediaRecorder.stop();
		} catch (Exception ex) { }
		captureSession.close();
		captureSession = null;
		// Duration is measured from recordStartNanos; that value is reset only after
		// notifySegment, so the closing report still carries the segment's start time.
		elapsedNanos += System.nanoTime() - recordStartNanos;
		segmentCount++;
		if (outputFile != null)
			fileBytes += outputFile.length();
		notifySegment();
		recordStartNanos = Long.MAX_VALUE;
		releaseRecorder();
		outputFile = null;
	}

	/**
	 * After reset and release, an initialized preview gets a fresh preview-only session, whose
	 * onConfigured queues the next segment while recording is still true.
	 */
	private void releaseRecorder() {
		mediaRecorder.reset();
		mediaRecorder.release();
		mediaRecorder = null;
		recorderSurface = null;
		if (initialized)
			restartPreviewSession();
	}

	/**
	 * Runs twice per segment: once at start, with the file size at that moment, and once at stop,
	 * with its final size, both stamped with the segment's start time.
	 */
	private void notifySegment() {
		if (outputFile != null) {
			MessageEvent be = new MessageEvent();
			be.videoChannelId = cameraSlot;
			be.filename = outputFile.getName();
			be.fileSize = outputFile.length();
			be.rotation = displayRotation;
			host.submitReport(be, recordStartNanos);
		}
	}

	@Override
	public boolean isDirty() {
		return recording;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public boolean isEnabled() {
		return settings.isEnabled && settings.isValid() && (frontCameraIds.size() > 0 || backCameraIds.size() > 0);
	}

	@Override
	public boolean isPending() {
		// True while the camera is opening, open, or initialized.
		return initialized || opening || cameraDevice != null && !initialized;
	}

	@Override
	public int getCount() {
		// Returns 6 when initialized; 2 when opening or open without a preview; 7 when a
		// permission is missing; 0 otherwise.
		return initialized ? 6 : (opening || (cameraDevice != null && !initialized)) ? 2 : isReadOnly() ? 7 : 0;
	}

	@Override
	public boolean hasMore() {
		return false;
	}

	@Override
	public double getLatitude() {
		// Seconds recorded so far, including the running segment: 60e9 ns of totals plus 5e9 ns
		// current gives 65.0.
		long currentNanos = recordStartNanos != Long.MAX_VALUE ? System.nanoTime() - recordStartNanos : 0;
		return (elapsedNanos + currentNanos) / 1000000000.0;
	}

	@Override
	public double getLongitude() {
		// Estimated seconds left: bytes above the 500 MiB reserve times 8, divided by the bit
		// rate. 1,524,288,000 free at 8,628,000 bit/s gives 1e9 × 8 / 8,628,000, about 927.
		return (Math.max(0, getFileSize() - 500 * 1024 * 1024) * 8L) /
			(double)getBitRate((String)app.settings.values.get("videoQualityStr"));
	}

	@Override
	public long getFileSize() {
		// Returns free bytes on the storage directory's volume, after trying to create the
		// directory. File.getFreeSpace gives 0 for a missing path, which counts as full.
		File f = storage.getSourceFile();
		if (f == null)
			return 0;
		if (!f.exists() && !f.mkdirs())
			f.getAbsolutePath();
		return f.getFreeSpace();
	}

	@Override
	public boolean isCompleted() {
		// Same reserve test that stops a recording and refuses to start a segment.
		return Math.max(0, getFileSize() - 500 * 1024 * 1024) == 0;
	}

	@Override
	public long getTimestamp() {
		// Current segment's file length while recording, else 0.
		return (outputFile != null && recording) ? outputFile.length() : 0;
	}

	/**
	 * Opens the camera, or rebuilds the preview view if it is already open. Skipped while an open
	 * is in progress or a permission is missing, which isReadOnly checks.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void cancel() {
		if (opening || isReadOnly())
			return;
		if (cameraDevice == null) {
			// Set before openCamera so re-entry is refused until a callback clears it; the
			// free-space poll starts here.
			opening = true;
			handler.postDelayed(storagePollRunnable, 1000);
			try {
				// Fetched before opening so focus, exposure and stabilization queries can use it
				// while the device opens.
				cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
				cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
				    @Override
				    public void onOpened(CameraDevice cam) {
				    	opening = false;
				        cameraDevice = cam;
				        focusLocked = false;
				        displayRotation = computeRotation();
				        host.dispatcher.forEachLive(new CompleteNotifier(host, CameraVideoRecorder.this));
				        createPreview();
				    }

				    @Override
				    public void onDisconnected(CameraDevice cd) {
				    	opening = false;
				    	// Teardown runs only for the current device; the device passed in is
				    	// always closed.
				    	if (cameraDevice == cd)
				    		getResults(0);
				    	cd.close();
				    }

				    @Override
				    public void onError(CameraDevice cd, int error) {
				        /* not pending anymore */
				    	opening = false;
				    	if (cameraDevice == cd)
				    		getResults(0);
				    	cd.close();
				    }
				}, null);
			} catch (CameraAccessException ex) {
				opening = false;
			}
		} else {
			// Already open: rebuild the preview view, which createPreview does only when no
			// preview is initialized.
			createPreview();
			host.dispatcher.forEachLive(new CompleteNotifier(host, this));
		}
	}

	@Override
	public void setRetryCount(int rotation) {
		// Rotation in degrees; a running recorder keeps its old orientation hint until the next
		// segment.
		deviceRotation = rotation;
		displayRotation = computeRotation();
	}

	@Override
	public boolean isAuthorized() {
		return !recording;
	}

	@Override
	public boolean isSyncing() {
		return !recording;
	}
	
	@Override
	public void setCallback(Listener callback) {
		// The callback must be a ValueHolder; its view becomes the container createPreview adds
		// the TextureView to.
		cameraView = ((ValueHolder)callback).view;
	}
	
	@Override
	public void setAutoSync(boolean preferLatest) {
		// Saved so a TextureView created later starts at the matching alpha; an existing one fades
		// over 250 ms.
		previewVisible = preferLatest;
		if (textureView != null)
			textureView.animate()
				.alpha(preferLatest ? 1 : 0)
				.setDuration(250)
				.start();
	}

	@Override
	public String getRootId() {
		return null;
	}

	@Override
	public List<String> listChildIds(String segmentId, String pageToken, List<CacheSource> postRemoteActions) {
		return null;
	}
	
	@Override
	public void createFile(ViewportState file, CachedFile context) { }

	@Override
	public void close() {
		getResults(0);
	}

	@Override
	public Task<ApiSession.OpResult> getResults(int pathIndex) {
		// pathIndex 1 during a recording leaves everything running; any other call ends the
		// recording with its report, removes the preview, stops polling and closes the camera. The
		// returned task is always already completed with Success.
		if (!recording || pathIndex != 1) {
			flush();
			retry();
			handler.removeCallbacks(storagePollRunnable);
			if (cameraDevice != null) {
				cameraDevice.close();
				cameraDevice = null;
			}
		}
		Task<ApiSession.OpResult> result = new Task<>(host.executor);
		result.result = ApiSession.OpResult.Success;
		result.completed = true;
		return result;
	}

	private void createPreview() {
		// Runs once per preview: it needs an open camera and a container, and starts at 16:9 until
		// the surface callbacks apply the profile's ratio.
		if (cameraDevice != null && cameraView != null && !initialized) {
			cameraView.setAspectRatio(16.0f / 9);
			textureView = new TextureView(context);
			textureView.setSurfaceTextureListener(new PreviewSurfaceListener());
			cameraView.addView(textureView);
			textureView.setAlpha(previewVisible ? 1 : 0);
		}
	}
	
	@Override
	public void retry() {
		// Cleared first so the releaseRecorder call inside stopCapture doesn't start a new preview
		// session during teardown.
		initialized = false;

		stopCapture();
		if (captureSession != null) {
			captureSession.close();
			captureSession = null;
		}
		if (cameraView != null && textureView != null)
			cameraView.removeView(textureView);
		textureView = null;
		// Dropped without release; prepareRecorder then returns early until a new preview session
		// exists.
		previewSurface = null;
	}

	@Override
	public String getPageToken() {
		return app.getLocaleFormatter().getModeName(300);
	}
	
	@Override
	public String getAccountName() {
		return null;
	}
	
	@Override
	public boolean isConnected() {
		return false;
	}

	/**
	 * Builds display labels for a setting key and value. Quality shows bytes per hour, bitRate ×
	 * 3600 / 8, so 8,628,000 bit/s gives 3,882,600,000 bytes.
	 */
	@Override
	public String resolveDriveId(String key, String name) {
		if (key == null)
			return null;
		switch (key) {
		case "quality":
			int qualityLabel;
			switch (name) {
			case "Medium": qualityLabel = R.string.live_video_quality_medium; break;
			case "Low": qualityLabel = R.string.live_video_quality_low; break;
			default: qualityLabel = R.string.live_video_quality_high; break;
			}
			return context.getString(qualityLabel) + " (" +
				AppSingleton.getInstance().mediaCache.formatSize(getBitRate(name) * 3600L / 8L) +
				context.getString(R.string.units_per_hour_postfix) + ")";
		case "resolution":
			String label = name.equals("High") ?
				context.getString(R.string.live_video_resolution_high) : name;
			CamcorderProfile cp0 = getProfile(name), cp1 = getProfile(name);
			return context.getString(R.string.live_video_resolution,
				label, cp0 != null ? cp0.videoFrameWidth : 0, cp1 != null ? cp1.videoFrameHeight : 0);
		case "exposureCompensation":
			// Values are thousandths of an EV: "-667" shows as " -0.67"; zero shows the normal
			// label.
			int ec = ConfigReader.getInt(name, 0);
			return ec == 0 ?
				context.getString(R.string.live_video_exposure_normal) :
					context.getString(R.string.live_video_exposure_compensation) +
					String.format(Locale.US, " %+.2f", ec / 1000.0f);
		case "localStoragePath":
			return StorageResolver.resolve(name, storageLocations).describe(app, false);
		case "focusMode":
			switch (name) {
			case "Infinity": return context.getString(R.string.live_video_focus_infinity);
			default: return context.getString(R.string.live_video_focus_auto);
			}
		case "cameraLensId":
			return name;
		default:
			return "";
		}
	}

	/**
	 * Lists the selectable values for a setting key; unknown keys give null.
	 */
	@Override
	public List<String> listChildren(String key) {
		ArrayList<String> keys = null;
		switch (key == null ? "" : key) {
		case "quality":
			keys = new ArrayList<>();
			keys.add("High");
			keys.add("Medium");
			keys.add("Low");
			return keys;
		case "resolution":
			keys = new ArrayList<>();
			for (String name : resolutionNames)
				if (hasProfile(name))
					keys.add(name);
			return keys;
		case "exposureCompensation":
			keys = new ArrayList<>();
			if (cameraCharacteristics != null) {
				Range<Integer> range = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
				Rational stepSize = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
				if (range != null && stepSize != null) {
					int min = range.getLower(), max = range.getUpper();
					float step = stepSize.floatValue();
					// One option per compensation step, stored as EV × 1000 rounded; range -6..6
					// with step 1/3 gives -2000, -1667 … 1667, 2000. A range with either bound
					// zero gives an empty list.
					if (min != 0 && max != 0)
						for (int manualValue = min; manualValue <= max; manualValue++)
							keys.add(Integer.toString(Math.round(
								manualValue * step * 1000)));
				}
			}
			return keys;
		case "localStoragePath":
			keys = new ArrayList<>();
			for (FileStore dir : storageLocations)
				keys.add(dir.getId());
			return keys;
		case "focusMode":
			keys = new ArrayList<>();
			for (String name : focusModeNames)
				if (supportsFocusMode(name))
					keys.add(name);
			return keys;
		case "cameraLensId":
			keys = new ArrayList<>();
			int n = 0;
			// Format is facing::index::cameraId, with the index counted separately per facing;
			// hasChild takes the text after the last "::" as the camera ID.
			for (String id : backCameraIds)
				keys.add("back::" + n++ + "::" + id);
			n = 0;
			for (String id : frontCameraIds)
				keys.add("front::" + n++ + "::" + id);
			return keys;
		default:
			return null;
		}
	}

	@Override
	public String getParentId(String name) {
		switch (name == null ? "" : name) {
		case "cameraLensId":
			// A camera in neither list produces front::-1::id.
			return backCameraIds.contains(cameraId) ? "back::" + backCameraIds.indexOf(cameraId) + "::" + cameraId
				: "front::" + frontCameraIds.indexOf(cameraId) + "::" + cameraId;
		case "quality":
			return (String)app.settings.values.get("videoQualityStr");
		case "resolution":
			return getResolutionName();
		case "exposureCompensation":
			Integer ei = (Integer)app.settings.values.get("videoExposureCompensation");
			return Integer.toString(ei == null ? 0 : ei);
		case "localStoragePath":
			return storage.getId();
		case "focusMode":
			return getFocusMode();
		default:
			return null;
		}
	}

	/**
	 * Stores the chosen value. Exposure and focus go to the running request at once; quality and
	 * storage are read again by prepareRecorder for the next segment. Only resolution and lens
	 * changes return initialized; all others return false.
	 */
	@Override
	public boolean hasChild(String key, String name) {
		switch (key == null ? "" : key) {
		case "quality":
			app.settings.setString("videoQualityStr", name);
			break;
		case "resolution":
			app.settings.setString("videoResolutionStr", name);
			return initialized;
		case "exposureCompensation":
			app.settings.setInt("videoExposureCompensation", ConfigReader.getInt(name, 0));
			updateRepeatingRequest(false);
			break;
		case "localStoragePath":
			storage = StorageResolver.resolve(name, storageLocations);
			app.settings.setString("videoStorageId", name);
			break;
		case "focusMode":
			app.settings.setString("videoFocusModeStr", name);
			updateRepeatingRequest(false);
			break;
		case "cameraLensId":
			cameraId = name.substring(name.lastIndexOf("::") + 2);
			app.settings.setString("videoCameraId", cameraId);
			return initialized;
		default:
			return false;
		}
		return false;
	}

	@Override
	public boolean isFolder(String key) {
		switch (key == null ? "" : key) {
		case "externalMic":
			Boolean b = (Boolean)app.settings.values.get("videoUseExternalMic");
			return b == null ? false : b;
		case "stabilization":
			b = (Boolean)app.settings.values.get("videoStabilization");
			return b == null ? false : b;
		case "focusLock":
			return focusLocked;
		case "exposureLock":
			return exposureLocked;
		case "enabled":
			return isEnabled();
		default: return false;
		}
	}
	
	@Override
	public boolean getBoolean(String key, boolean orientation) {
		// A request equal to the current state changes nothing and returns false. Only "enabled"
		// returns true.
		if (key == null || isFolder(key) == orientation)
			return false;
		switch (key) {
		case "externalMic":
			app.settings.setBoolean("videoUseExternalMic", orientation);
			return false;
		case "stabilization":
			app.settings.setBoolean("videoStabilization", orientation);
			return false;
		case "focusLock":
			focusLocked = orientation;
			// Passing true makes updateRepeatingRequest send a single autofocus START capture when
			// "Auto" focus is active.
			updateRepeatingRequest(focusLocked);
			return false;
		case "exposureLock":
			exposureLocked = orientation;
			updateRepeatingRequest(false);
			return false;
		case "enabled":
			settings.isEnabled = orientation;
			settings.hasPending = false;
			return true;
		default: return false;
		}
	}
	
	@Override
	public boolean isStarred(String key) {
		try {
			switch (key == null ? "" : key) {
			case "quality":
				return cameraDevice != null;
			case "resolution":
				return cameraDevice != null;
			case "exposureCompensation":
				return cameraCharacteristics != null && cameraCharacteristics.get(
					CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) != null;
			case "externalMic":
				return cameraDevice != null;
			case "stabilization":
				boolean on = false, doff = false;
				if (cameraCharacteristics != null) {
					int[] stab = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
					if (stab != null)
						for (int value : stab) {
							if (value == CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON)
								on = true;
							else if (value == CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
								doff = true;
						}
				}
				// Stabilization is offered only when both ON and OFF modes are supported.
				return on && doff;
			case "localStoragePath":
				return cameraDevice != null;
			case "focusMode":
				return cameraDevice != null;
			case "cameraLensId":
				return cameraDevice != null && frontCameraIds.size() + backCameraIds.size() > 0;
			case "focusLock":
				if (cameraCharacteristics != null) {
					int[] af = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
					if (af != null)
						for (int value : af)
							if (value == CameraCharacteristics.CONTROL_AF_MODE_AUTO)
								return true;
				}
				return false;
			case "exposureLock":
				// CONTROL_AE_LOCK_AVAILABLE exists from API 23; below that, the lock is assumed
				// available.
				return cameraCharacteristics != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
					Boolean.TRUE.equals(cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE)));
			case "enabled":
				return true;
			default: return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}
	
	@Override
	public boolean isTrashed(String key) {
		switch (key == null ? "" : key) {
		case "localStoragePath":
		case "quality":
		case "resolution":
		case "focusMode":
			List<String> items = listChildren(key);
			return initialized && !recording && items != null && items.size() > 1;
		case "exposureCompensation":
			return initialized;
		case "externalMic":
		case "cameraLensId":
			return initialized && !recording;
		case "stabilization":
		case "exposureLock":
			return initialized;
		case "focusLock":
			return initialized && getFocusMode().equals("Auto");
		case "enabled":
			return initialized && !recording || !isEnabled();
		}
		return false;
	}

	@Override
	public boolean isHidden() {
		// True for display rotations 0 and 180.
		return displayRotation == 0 || displayRotation == 180;
	}

	@Override
	public Task<FrameData> getMetadataList() {
		Task<FrameData> result = new Task<>(host.executor);
		result.result = null;
		result.completed = true;
		return result;
	}

	@Override
	public FrameData getMetadata() {
		return null;
	}

	/**
	 * Replaces any session with a preview-only one and marks the preview initialized when
	 * configured. While recording, it queues the next segment 250 ms later, which chains segments
	 * after stopCapture.
	 */
	private void restartPreviewSession() {
		try {
			if (captureSession != null) {
				captureSession.abortCaptures();
				captureSession.close();
				captureSession = null;
			}
			if (previewSurface != null)
				previewSurface.release();

			Size megaPixels = chooseOutputSize();
			if (megaPixels != null)
				surfaceTexture.setDefaultBufferSize(megaPixels.getWidth(), megaPixels.getHeight());
			previewSurface = new Surface(surfaceTexture);
			cameraDevice.createCaptureSession(Collections.singletonList(previewSurface), new CameraCaptureSession.StateCallback() {
				@Override public void onConfigured(CameraCaptureSession session) {
					// A camera closed while configuring leaves the session unused.
					if (cameraDevice == null)
						return;
					try {
						captureSession = session;
						initialized = true;
						// Same aspect and transform computation as onSurfaceTextureSizeChanged,
						// applied once the session exists.
						if (textureView != null && getProfile(getResolutionName()) != null) {
							CamcorderProfile cp = getProfile(getResolutionName());
							float r = cp == null ? 1 : (displayRotation == 90 || displayRotation == 270) ?
								(float)cp.videoFrameHeight/cp.videoFrameWidth : (float)cp.videoFrameWidth/cp.videoFrameHeight;
							int w = textureView.getWidth(), h = textureView.getHeight();
							Matrix m = new Matrix();
							if (deviceRotation == 90 || deviceRotation == 270) {
								m.postScale(1/r, r, w/2f, h/2f);
								m.postRotate(deviceRotation - 180, w/2f, h/2f);
							}
							textureView.setTransform(m);
							cameraView.setAspectRatio(r);
						}
						captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
						captureRequestBuilder.addTarget(previewSurface);
						updateRepeatingRequest(false);
						if (recording) {
							handler.removeCallbacks(segmentRunnable);
							handler.postDelayed(segmentRunnable, 250);
						}
					} catch (CameraAccessException ex) {
					}
				}

				@Override public void onConfigureFailed(CameraCaptureSession session) { }
			}, null);
		} catch (Exception ex) {
			// Without a preview surface, prepareRecorder refuses to start a segment.
			previewSurface = null;
		}
	}

	@Override
	public boolean isEmpty() {
		return initialized;
	}

	@Override
	public boolean isReadOnly() {
		// Any missing permission among camera, audio and storage write makes this true, and cancel
		// then refuses to open the camera.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Combines sensor orientation, device rotation and the extra-rotation setting. Back sensor 90
	 * at device 0 gives 90, and at device 90 gives 0. Front sensor 270 at device 0 gives (360 -
	 * 270) % 360 = 90. Without characteristics the result is 0.
	 */
	private int computeRotation() {
		CameraCharacteristics cc = cameraCharacteristics;
		if (cc == null)
			try {
				cc = cameraManager.getCameraCharacteristics(cameraId);
			} catch (CameraAccessException ex) { }
			
		if (cc != null) {
			Integer efi = cc.get(CameraCharacteristics.LENS_FACING);
			Integer orientation = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
			if (efi != null && orientation != null) {
				Integer extraRotation = (Integer)app.settings.values.get("otherExpertCameraExtraRotation");
				int extraAngle = (extraRotation == null ? 0 : extraRotation);
				switch (efi) {
				case CameraCharacteristics.LENS_FACING_FRONT:
					return (360 - (orientation
						+ deviceRotation + extraAngle) % 360) % 360;
				case CameraCharacteristics.LENS_FACING_BACK:
					int userRotationFixed = (deviceRotation + extraAngle) % 360;
					return (orientation + 360 - userRotationFixed) % 360;
				default:
					return extraAngle % 360;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Does nothing until a session, a builder and characteristics all exist. It rebuilds focus,
	 * exposure lock, compensation and stabilization on the current builder, then reissues the
	 * repeating request.
	 */
	private void updateRepeatingRequest(boolean lock) {
		if (captureRequestBuilder == null || captureSession == null || cameraCharacteristics == null)
			return;
		String focusMode = getFocusMode();
		// The first supported mode matching the chosen name wins; an empty focus mode matches
		// nothing and leaves the template's autofocus setting.
		int[] af = cameraCharacteristics.get(
			CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
		if (af != null)
			for (int autofocus : af)
				if (focusMode.equals("Auto") && autofocus == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
					if (focusLocked) {
						captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
							CaptureRequest.CONTROL_AF_MODE_AUTO);
						captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
							lock ? CaptureRequest.CONTROL_AF_TRIGGER_START : CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
					} else {
						captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
							CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
						captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
							CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
					}
					break;
				} else if (focusMode.equals("Infinity") && autofocus == CameraCharacteristics.CONTROL_AF_MODE_OFF) {
					captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
						CaptureRequest.CONTROL_AF_MODE_OFF);
					captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0F);
					break;
				}
		captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, exposureLocked);
		Range<Integer> range = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
		Rational stepSize = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
		if (range != null && stepSize != null) {
			Integer ec = (Integer)app.settings.values.get("videoExposureCompensation");
			float ev = (ec == null ? 0 : ec) / 1000.0f;
			int min = range.getLower(), max = range.getUpper();
			float step = stepSize.floatValue();
			// EV over step, rounded and clamped to the range: -1667 with step 1/3 gives -1.667 /
			// 0.333 = -5.
			int manualValue = Math.round(ev / step);
			manualValue = Math.max(min, Math.min(max, manualValue));
			captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, manualValue);
		}
		int[] stab = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
		// Each state is set only when supported; otherwise the template default stays.
		if (stab != null) {
			Boolean b = (Boolean)app.settings.values.get("videoStabilization");
			boolean stabilize = b == null ? false : b;
			for (int stabilizationMode : stab)
				if (stabilizationMode == CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON && stabilize)
					captureRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
						CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON);
				else if (stabilizationMode == CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF && !stabilize)
					captureRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
						CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
		}
		try {
			// A START trigger goes out in a single capture, and the repeating request carries IDLE.
			if (Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START).equals(
				captureRequestBuilder.get(CaptureRequest.CONTROL_AF_TRIGGER))) {
				captureSession.capture(captureRequestBuilder.build(), null, null);
				captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
					CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
			}
			captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
		} catch (CameraAccessException ex) { }
	}

	/**
	 * Among sizes within 0.01 of the target ratio, picks the height closest to the target, with
	 * the first winning ties. If none matches the ratio, the closest height of all is used: for
	 * 1080 at 1.778, 1920x1080 beats 1280x720, while a list holding only 1440x1080 falls back to
	 * it.
	 */
	private static Size chooseSize(int targetHeight, List<Size> sizes, double targetRatio) {
		if (sizes == null)
			return null;
		Size optimalSize = null;
		double minRyDiff = Double.MAX_VALUE;
		for (Size size : sizes) {
			double ratio = (double)size.getWidth() / size.getHeight();
			if (Math.abs(ratio - targetRatio) > 0.01)
				continue;
			if (Math.abs(size.getHeight() - targetHeight) < minRyDiff) {
				optimalSize = size;
				minRyDiff = Math.abs(size.getHeight() - targetHeight);
			}
		}
		if (optimalSize == null) {
			double minHyDiff = Double.MAX_VALUE;
			for (Size size : sizes)
				if (Math.abs(size.getHeight() - targetHeight) < minHyDiff) {
					optimalSize = size;
					minHyDiff = Math.abs(size.getHeight() - targetHeight);
				}
		}
		return optimalSize;
	}
	
	/**
	 * Dereferences cameraCharacteristics, so it needs an open camera. It returns null without a
	 * stream map, sizes or profile, and callers then keep the texture's current buffer size.
	 */
	private Size chooseOutputSize() {
		StreamConfigurationMap configs = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		if (configs == null)
			return null;
		Size[] sizes = configs.getOutputSizes(SurfaceTexture.class);
		if (sizes == null)
			return null;
		
		CamcorderProfile cp = getProfile(getResolutionName());
		if (cp == null)
			return null;
		return chooseSize(cp.videoFrameHeight,
			Arrays.asList(sizes),
			(double)cp.videoFrameWidth / cp.videoFrameHeight);
	}

	/**
	 * false below Lollipop; force skips all other checks. Certain models are excluded by
	 * manufacturer and brand prefix. Otherwise the result is true when at least one camera reports
	 * a hardware level other than LIMITED or LEGACY; an access error returns the count found so
	 * far.
	 */
	public static boolean isCameraSupported(Context ctx, final boolean force) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return false;
		if (force)
			return true;
		if (Build.MANUFACTURER.toUpperCase().equals("SAMSUNG") && (Build.BRAND.toUpperCase().startsWith("SM-G930")
			|| Build.BRAND.toUpperCase().startsWith("SAMSUNG-SM-G930")
			|| Build.BRAND.toUpperCase().startsWith("SM-G891")
			|| Build.BRAND.toUpperCase().startsWith("SAMSUNG-SM-G891")))
			return false;
		CameraManager cm = (CameraManager)ctx.getSystemService(Context.CAMERA_SERVICE);
		if (cm != null) {
			int oldDevice = 0;
			try {
				for (String id : cm.getCameraIdList()) {
					CameraCharacteristics cc = cm.getCameraCharacteristics(id);
					Integer level = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
					if (level == null)
						continue;
					switch (level) {
					case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
					case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY: continue;
					default: oldDevice++; break;
					}
				}
				return oldDevice > 0;
			} catch (CameraAccessException ex) {
				return oldDevice > 0;
			}
		}
		return false;
	}
}
