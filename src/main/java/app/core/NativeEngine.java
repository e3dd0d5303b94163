/*
 * Implements CacheEntry by forwarding each call to a JniApiD that the instance creates and holds,
 * and casts native results back to this package's types. Device arguments are unwrapped to the
 * JniApiE inside a NativeEdge, and null is passed through as null, so any Device handed in must be
 * a NativeEdge.
 */
package app.core;

import com.valrinia.nativeapi.jni.JniApiD;
import com.valrinia.nativeapi.jni.JniApiE;

public final class NativeEngine extends CacheEntry {

    /**
     * One native object per instance, created at construction; NativeEdge reads it to build its
     * edge handle.
     */
    final JniApiD nativeEngine = new JniApiD();

    NativeEngine() {
        super();
    }

    @Override
    public final boolean loadTrack(final String p1, final boolean p2) {
        return nativeEngine.c(p1, p2);
    }

    @Override
    public final void close() {

        nativeEngine.d();
    }

    @Override
    public final void setSegment(final int p1, final int p2, final int p3, final int p4,
            final int p5) {

        nativeEngine.e(p1, p2, p3, p4, p5);
    }

    @Override
    public final void addLap(final int p1, final int p2, final int p3, final String p4,
            final int p5, final boolean p6) {

        nativeEngine.r(p1, p2, p3, p4, p5, p6);
    }

    @Override
    public final void reset() {

        nativeEngine.s();
    }

    @Override
    public final RecordBuffer computeRoute(final RecordBuffer p1, final boolean p2) {

        // The native result is cast to RecordBuffer, so a result of another type throws
        // ClassCastException here.
        return (RecordBuffer) nativeEngine.f(p1, p2);
    }

    @Override
    public final void setDevice(final Device device) {

        // A null device is forwarded as null; a device that is not a NativeEdge throws
        // ClassCastException.
        final JniApiE p = device != null ? ((NativeEdge) device).nativeHandle : null;

        nativeEngine.q(p);
    }

    @Override
    public final ItemList2 getStatus() {

        return (ItemList2) nativeEngine.g();
    }

    @Override
    public final void setMode(final int dateFormatCode) {

        nativeEngine.h(dateFormatCode);
    }

    @Override
    public final void configure(final int p1, final Update p2) {

        nativeEngine.i(p1, p2);
    }

    @Override
    public final DataSeries createSession(final String p1, final String p2, final double p3,
            final double p4, final double p5, final String p6, final double p7, final String p8,
            final double p9, final int p10, final boolean p11, final Device device) {

        final JniApiE p12 = device != null ? ((NativeEdge) device).nativeHandle : null;

        return (DataSeries) nativeEngine.j(p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12);
    }

    @Override
    public final ChannelMap getSnapshot() {

        return (ChannelMap) nativeEngine.k();
    }

    @Override
    public final double estimate(final int p1, final int p2, final int p3, final int p4,
            final double p5) {

        // Only p1, p3, p4 and p5 reach the native call; p2 is dropped and Integer.MAX_VALUE is
        // passed in its place.
        return nativeEngine.n(p1, Integer.MAX_VALUE, p3, p4, p5);
    }

    @Override
    public final boolean validate(final String p1, final int p2, final int p3, final int p4) {

        // The two trailing double arguments are always NaN here.
        return nativeEngine.p(p1, p2, p3, p4, Double.NaN, Double.NaN);
    }

    @Override
    public final String describe(final int p1, final int p2, final int p3) {

        return nativeEngine.t(p1, p2, p3);
    }

    @Override
    public final RecordBuffer fetchRoute(final int p1) {

        return (RecordBuffer) nativeEngine.o(p1);
    }

    @Override
    public final RecordBuffer buildRoute(final String p1, final String p2, final double p3,
            final double p4, final Device device) {

        // Same unwrapping as setDevice: a null device becomes a null handle.
        final JniApiE p5 = device != null ? ((NativeEdge) device).nativeHandle : null;

        return (RecordBuffer) nativeEngine.v(p1, p2, p3, p4, p5);
    }
}
