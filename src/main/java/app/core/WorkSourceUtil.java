/*
 * Builds android.os.WorkSource objects that blame work on a package's uid, and separately lets an
 * instance read bits, most significant first, and unsigned Exp-Golomb codes from an InputStream.
 * The static initializer looks up WorkSource members by reflection once and keeps them in static
 * Method fields. The public static helpers check those fields for null and fall back to another
 * method or to a default result when a member is missing. Reflection failures inside the helpers
 * are logged with Log.wtf rather than thrown. The bit-reading state is per instance and keeps one
 * byte of lookahead.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.WorkSource;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Utility to create and query applications responsible for work.
 * An instance reads single bits and bit fields from a stream.
 */
public final class WorkSourceUtil
{
    /**
     * Key mixed into each character by decodeString; set by initDecoder.
     */
    private static long decodeKey;
    /**
     * Source characters that decodeString reads from, starting at a given offset.
     */
    private static char[] encodedChars;
    // Counters that pick branches; some branches throw on purpose.
    private static int step;
    private static int phase;
    /**
     * Each reflected Method is set once in the static initializer and is null when the lookup
     * failed or was skipped, so every use checks for null first.
     */
    private final static Method addUidMethod;
    private final static Method addUidTagMethod;
    private final static Method sizeMethod;
    private final static Method getNameMethod;
    private InputStream input;
    /**
     * Byte whose bits are being handed out; -1 once the stream has ended.
     */
    private int currentByte;
    /**
     * One byte of lookahead, read before it is needed so readBit can detect the end of the stream
     * when it moves to the next byte.
     */
    private int nextByte;
    /**
     * Number of bits of currentByte already consumed, from 0 to 8; 8 means the byte is used up and
     * the next readBit loads nextByte.
     */
    private int bitIndex;

    static {
        step = 0;
        phase = 1;
        // Decoder state is loaded first so that decodeString, used by the later public calls, has
        // its table and key.
        initDecoder();
        android.os.Process.myUid();
        addUidMethod = findAddUidMethod();
        addUidTagMethod = findAddUidTagMethod();
        sizeMethod = findSizeMethod();
        findGetUidMethod();
        getNameMethod = findGetNameMethod();
        findCreateWorkChainMethod();
        findAddNodeMethod();
        int i = phase + 105;
        step = i % 128;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Prefers add(int, String) so the package name is recorded next to the uid, and falls back to
     * add(int). If neither method was found, an empty WorkSource is returned. A failed invocation
     * is logged, and the WorkSource is still returned.
     */
    private static WorkSource createWorkSource(int uid, String name) {
        WorkSource workSource = new WorkSource();
        if (addUidTagMethod != null) {
            int i4 = phase + 35;
            step = i4 % 128;
            if (i4 % 2 != 0) {
                int quotient = 95 / 0;
            }
            // A null name is replaced so that the two-argument add always receives a non-null tag.
            if (name == null) {
                name = "";
                int i5 = phase + 93;
                step = i5 % 128;
            }
            try {
                addUidTagMethod.invoke(workSource, uid, name);
            } catch (Exception e) {
                Log.wtf("WorkSourceUtil", "Unable to assign blame through WorkSource", e);
            }
        } else if (addUidMethod != null) {
            try {
                addUidMethod.invoke(workSource, uid);
            } catch (Exception e) {
                Log.wtf("WorkSourceUtil", "Unable to assign blame through WorkSource", e);
            }
        }
        return workSource;
    }

    /**
     * Returns null when the context is null, when the reflective call yields null, when
     * packageName is null, when the package is unknown, or when no ApplicationInfo comes back.
     * Otherwise it returns a WorkSource holding that package's uid and name.
     */
    public static WorkSource fromPackage(Context context, String packageName) {
        WorkSource source = null;
        int i = phase + 5;
        step = i % 128;
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        if (context == null) {
            return source;
        }
        int i2 = phase + 103;
        step = i2 % 128;
        Object reflectedValue;
        try {
            // Calls a no-argument method, whose class and name come from decodeString, on the
            // context; the result only gates whether work continues.
            reflectedValue = Class.forName(decodeString(23, 0, '\0').intern())
                    .getMethod(decodeString(17, 23, '\0').intern(), (Class<?>[]) null)
                    .invoke(context, (Object[]) null);
        } catch (Throwable e) {
            // Reflection wraps a failure of the target in InvocationTargetException, so the cause
            // is rethrown unchecked when present to surface the real error.
            Throwable cause = e.getCause();
            if (cause != null) {
                throw rethrow(cause);
            }
            throw rethrow(e);
        }
        if (reflectedValue == null) {
            return source;
        }
        if (packageName != null) {
            ApplicationInfo applicationInfo;
            try {
                // Flags of 0 request no extra package data; an unknown package ends the method
                // with null.
                applicationInfo = com.google.android.gms.common.wrappers.Wrappers.packageManager(context).getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return source;
            }
            if (applicationInfo == null) {
                int i4 = step + 73;
                phase = i4 % 128;
            } else {
                source = createWorkSource(applicationInfo.uid, packageName);
                int i4 = phase + 123;
                step = i4 % 128;
                if (i4 % 2 != 0) {
                    int quotient = 40 / 0;
                }
            }
        }
        return source;
    }

    /**
     * Returns the count from the reflected size(), or 0 when the method is missing or the call
     * throws. For example, a null workSource makes invoke throw NullPointerException, which is
     * logged, and the method returns 0.
     */
    public static int size(WorkSource workSource) {
        int count = 0;
        boolean invoked = false;
        if (sizeMethod != null) {
            try {
                count = (Integer) sizeMethod.invoke(workSource);
                invoked = true;
            } catch (Exception e) {
                Log.wtf("WorkSourceUtil", "Unable to assign blame through WorkSource", e);
            }
        }
        if (invoked) {
            int i1 = phase + 107;
            step = i1 % 128;
            if (i1 % 2 != 0) {
                ((WorkSourceUtil) null).hashCode();
            }
            return count;
        }
        int i = step + 51;
        phase = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return 0;
    }

    /**
     * Returns the name stored at index i through the reflected getName(int), or null when that
     * method is missing or the call throws.
     */
    public static String nameAt(WorkSource workSource, int i) {
        int i1 = phase + 31;
        step = i1 % 128;
        if (getNameMethod != null) {
            int i2 = step + 81;
            phase = i2 % 128;
            try {
                return (String) getNameMethod.invoke(workSource, i);
            } catch (Exception e) {
                Log.wtf("WorkSourceUtil", "Unable to assign blame through WorkSource", e);
            }
        }
        return null;
    }

    /**
     * True only when the context is non-null, the reflective gate call returns non-null, and the
     * package manager reports UPDATE_DEVICE_STATS as granted to the app's own package.
     */
    public static boolean hasUpdateStatsPermission(Context context) {
        boolean granted = false;
        int i = phase + 87;
        step = i % 128;
        if (context != null) {
            Object reflectedValue;
            try {
                reflectedValue = Class.forName(decodeString(23, 0, '\0').intern())
                        .getMethod(decodeString(17, 23, '\0').intern(), (Class<?>[]) null)
                        .invoke(context, (Object[]) null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw rethrow(cause);
                }
                throw rethrow(e);
            }
            // A checkPermission result of 0 is PackageManager.PERMISSION_GRANTED.
            if (reflectedValue != null
                    && com.google.android.gms.common.wrappers.Wrappers.packageManager(context)
                    .checkPermission("android.permission.UPDATE_DEVICE_STATS", context.getPackageName()) == 0) {
                int i1 = step + 57;
                phase = i1 % 128;
                granted = true;
            }
        }
        return granted;
    }

    /**
     * Looks up the public add(int); any exception leaves the result null, and createWorkSource
     * then adds no uid.
     */
    private static Method findAddUidMethod() {
        Method method = null;
        int i1 = phase + 117;
        step = i1 % 128;
        try {
            method = WorkSource.class.getMethod("add", int.class);
        } catch (Exception e) {
            // not available on this platform
        }
        int i2 = phase + 107;
        step = i2 % 128;
        if (i2 % 2 != 0) {
            ((WorkSourceUtil) null).hashCode();
        }
        return method;
    }

    /**
     * Attempts add(int, String) only on API 18 or later and only when the counter check sets
     * lookup; a null result makes createWorkSource fall back to add(int).
     */
    private static Method findAddUidTagMethod() {
        boolean lookup = false;
        if (Build.VERSION.SDK_INT >= 18) {
            int i2 = step + 67;
            phase = i2 % 128;
            if (i2 % 2 != 0) {
                lookup = true;
            }
        }
        Method method = null;
        if (lookup) {
            int i2 = phase + 109;
            step = i2 % 128;
            try {
                method = WorkSource.class.getMethod("add", int.class, String.class);
            } catch (Exception e) {
                // not available on this platform
            }
        }
        int i3 = phase + 113;
        step = i3 % 128;
        return method;
    }

    /**
     * Any exception during the lookup leaves the result null, which makes size report 0.
     */
    private static Method findSizeMethod() {
        Method method = null;
        int i = phase + 27;
        step = i % 128;
        try {
            if (i % 2 == 0) {
                method = WorkSource.class.getMethod("size");
            } else {
                method = WorkSource.class.getMethod("size", new Class[1]);
            }
        } catch (Exception e) {
            // not available on this platform
        }
        int i2 = step + 121;
        phase = i2 % 128;
        return method;
    }

    /**
     * Returns null immediately when get(int) cannot be found.
     */
    private static Method findGetUidMethod() {
        Method method;
        int i = step + 121;
        phase = i % 128;
        try {
            method = WorkSource.class.getMethod("get", int.class);
        } catch (Exception e) {
            return null;
        }
        int i2 = phase + 11;
        step = i2 % 128;
        return method;
    }

    /**
     * Looks up getName(int) only on API 18 or later and when the counter check allows it; null
     * makes nameAt return null.
     */
    private static Method findGetNameMethod() {
        int i1 = phase + 71;
        step = i1 % 128;
        boolean lookup = false;
        if (Build.VERSION.SDK_INT >= 18) {
            int i3 = step + 67;
            phase = i3 % 128;
            lookup = i3 % 2 != 0;
        }
        Method method = null;
        if (lookup) {
            try {
                method = WorkSource.class.getMethod("getName", int.class);
            } catch (Exception e) {
                // not available on this platform
            }
        }
        return method;
    }

    /**
     * The minimum API level checked before looking up createWorkChain is 23 or 28, chosen by the
     * parity of the counter.
     */
    private static final Method findCreateWorkChainMethod() {
        Method method = null;
        boolean lookup = false;
        int i1 = step + 61;
        phase = i1 % 128;
        boolean supported = i1 % 2 == 0
                ? Build.VERSION.SDK_INT >= 23
                : Build.VERSION.SDK_INT >= 28;
        if (supported) {
            int i2 = step + 5;
            phase = i2 % 128;
            lookup = true;
        } else {
            int i2 = phase + 35;
            step = i2 % 128;
        }
        if (lookup) {
            try {
                method = WorkSource.class.getMethod("createWorkChain");
            } catch (Exception e) {
                // not available on this platform
            }
        }
        return method;
    }

    /**
     * WorkChain is a nested class of WorkSource, loaded by its binary name with a dollar sign, and
     * only looked up on API 28 or later.
     */
    @SuppressLint("PrivateApi")
    private static final Method findAddNodeMethod() {
        Method method = null;
        boolean lookup;
        if (Build.VERSION.SDK_INT >= 28) {
            lookup = true;
        } else {
            int i2 = phase + 107;
            step = i2 % 128;
            lookup = false;
        }
        if (lookup) {
            int i2 = step + 77;
            phase = i2 % 128;
            try {
                method = Class.forName("android.os.WorkSource$WorkChain")
                        .getMethod("addNode", int.class, String.class);
            } catch (Exception e) {
                // not available on this platform
            }
        }
        return method;
    }

    /**
     * Builds a string of length chars from encodedChars starting at offset, combining each source
     * char with decodeKey, its index and key; the counter parity picks one of two formulas for
     * each step.
     */
    private static String decodeString(int length, int offset, char key) {
        int i2 = phase + 17;
        step = i2 % 128;
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            int i5 = step + 101;
            phase = i5 % 128;
            if (i5 % 2 != 0) {
                chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
                index++;
            } else {
                chars[index] = (char) (int) (encodedChars[offset + index] / (index ^ decodeKey) - key);
                index += 84;
            }
        }
        return new String(chars);
    }

    /**
     * Reads two bytes at once, the current byte and the lookahead, so either may already be -1 for
     * a stream shorter than two bytes; read errors propagate as IOException.
     */
    public WorkSourceUtil(InputStream stream) throws IOException {
        input = stream;
        currentByte = stream.read();
        nextByte = stream.read();
        bitIndex = 0;
    }

    /** Returns the next bit, most significant first, or -1 at the end of the stream. */
    public int readBit() throws IOException {
        int bit = -1;
        // -1 is returned only when a used-up byte is replaced by the end-of-stream marker.
        if (bitIndex == 8) {
            currentByte = nextByte;
            nextByte = input.read();
            bitIndex = 0;
            if (currentByte == -1) {
                return bit;
            }
        }
        // For example, with currentByte 0xA5 (10100101), bitIndex 0 gives (0xA5 >> 7) & 1 = 1 and
        // bitIndex 1 gives (0xA5 >> 6) & 1 = 0.
        bit = (currentByte >> (7 - bitIndex)) & 1;
        bitIndex++;
        return bit;
    }

    /**
     * Shifts in count bits, first bit highest, so count 0 returns 0 and more than 64 is rejected.
     * For example, bits 1, 0, 1 give ((1 << 1 | 0) << 1) | 1 = 5.
     */
    public final long readBits(int count) throws IOException {
        if (count > 64) {
            throw new IllegalArgumentException();
        }
        long value = 0L;
        for (int i = 0; i < count; i++) {
            value = value << 1 | readBit();
        }
        return value;
    }

    /** Reads an unsigned Exp-Golomb coded value. */
    public final int readUnsignedExpGolomb() throws IOException {
        // Counts zero bits up to and including the first 1 bit, which the loop consumes. It then
        // reads that many suffix bits and returns 2^n - 1 + suffix. For example, 00101 gives n = 2
        // and suffix 01 = 1, so 3 + 1 = 4, while a lone 1 gives 0. An end-of-stream -1 also stops
        // the count.
        int zero = 0;
        int leadingZeros = 0;
        while (readBit() == 0) {
            leadingZeros++;
        }
        return leadingZeros > 0 ? (int) ((1 << leadingZeros) - 1 + readBits(leadingZeros)) : zero;
    }

    /**
     * Called from the static initializer before any lookup, so decodeString callers see this table
     * and key.
     */
    static void initDecoder() {
        encodedChars = new char[]{};
        decodeKey = -2022520462590527586L;
    }

    /**
     * The unchecked cast to a type variable lets checked Throwables be thrown without declaring
     * them. The RuntimeException return type lets callers write throw rethrow(e), so the compiler
     * sees that the branch ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
