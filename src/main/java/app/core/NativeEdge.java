/*
 * Wraps a native JniApiE built from the native engines of two NativeEngine entries, each followed
 * by four doubles, plus a flag. Both CacheEntry arguments must be NativeEngine instances, or the
 * casts throw ClassCastException.
 */
package app.core;

import com.valrinia.nativeapi.jni.JniApiD;
import com.valrinia.nativeapi.jni.JniApiE;

public final class NativeEdge extends Device {

    final JniApiE nativeHandle;

    NativeEdge(final CacheEntry cacheEntry1, final double d1, final double d2, final double d3,
            final double d4, final CacheEntry cacheEntry2, final double d5, final double d6,
            final double d7, final double d8, final boolean p12) {

        super();

        final JniApiD p1 = ((NativeEngine) cacheEntry1).nativeEngine;
        final JniApiD p6 = ((NativeEngine) cacheEntry2).nativeEngine;

        this.nativeHandle = new JniApiE(p1, d1, d2, d3, d4, p6, d5, d6, d7, d8, p12);
    }
}
