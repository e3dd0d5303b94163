package com.valrinia.nativeapi.jni;

import app.core.BaseDecoder;
import app.core.ChunkMap;
import app.core.RecordBuffer;

/**
 * Java side of a native parser; native code calls back through {@link #h} and {@link #i}.
 */
public class JniApiB {

    /* JNI stuff. */
    private long mNativeObjectPointer = 0L;

    /**
     * Read as a BaseDecoder in h and i.
     */
    private BaseDecoder mNativeParser;

    public JniApiB(Object fileParser, int dummy, int fileType, ChunkMap fileBlob){
    	mNativeParser = (BaseDecoder)fileParser;
        // dummy and fileType go to native a as preAllocSize and syncGranularity.
        a(dummy, fileType, fileBlob);
    }

    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    	// b() runs only when the object is finalized, after super.finalize().
    	b();
    }
    
    private native void a(int preAllocSize, int syncGranularity, Object fileBlob);

    private native void b();
	/**
	 * Called from native code with a record; forwards it to the parser's result listener, if one is set.
	 *
	 * @param task
	 *            The record passed from native code.
	 */
    public void h(Object task) {
	    // The field is read once into a local for the rest of the call.
	    BaseDecoder nativeParser = mNativeParser;
	    RecordBuffer result = (RecordBuffer)task;
	    // With no listener set, the record is dropped.
	    if (nativeParser.listener != null) {
	        nativeParser.listener.onResult(result);
	    }
	}

	/**
	 * Called from native code; forwards both values to the parser's progress listener, if one is set.
	 *
	 * @param progress
	 *            The first value passed from native code.
	 * @param maxProgress
	 *            The second value passed from native code.
	 */
    public void i(long progress, long maxProgress) {
	    BaseDecoder nativeParser = mNativeParser;
	    if (nativeParser.progressListener != null) {
		    nativeParser.progressListener.onProgress(nativeParser, progress, maxProgress);
	    }
	}

    public native void k(int dataFormat, int timeScale, double carGeom, double carWeightMin, int marginMin, int marginMax, boolean isDoubleHits, boolean isFrontBrakes);

    public native int c(Object task, Object listener);
    public native void d();

	public native void g(int priority, int granularity);

	public native void e(long minTimeBase, long nextTimeFrame);

	public native void f();

	public native void j();
}
