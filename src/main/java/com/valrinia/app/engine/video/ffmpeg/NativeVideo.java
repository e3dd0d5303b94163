package com.valrinia.app.engine.video.ffmpeg;

import android.graphics.Bitmap;

public class NativeVideo {

	/**
	 * Only one listener is held, shared by all callers. Setting another replaces it, and null
	 * makes getBitmap return null.
	 */
	private static FrameListener mListener;

	public static void setListener(FrameListener listener) {
		mListener = listener;
	}
	
	// Native
	public static native void initialize(String dir);
	public static native void uninitialize();
	public static native void addInputFile(String name, long startTime, long endTime, long duration, int format);
	public static native int process(String name, float scale, long maxSize, boolean encode);
	public static native void cancel();
	
	/**
	 * Gets a bitmap frame for the requested timestamp from the listener.
	 * 
	 * @param timeStamp video timestamp.
	 * @param width image width.
	 * @param height image height.
	 * @return The decoded image, or null if no listener is set.
	 */
	public static Bitmap getBitmap(long timeStamp, int width, int height) {
		return mListener != null ? mListener.decodeFrame(timeStamp, width, height) : null;
	}

	// Frame listener
	public interface FrameListener {
		/**
		 * Called through getBitmap with the timestamp and size it received.
		 */
		public Bitmap decodeFrame(long timeStamp, int width, int height);
	}
}
