/*
 * Holds shared zero-length arrays of several element types so callers can reuse one instance and
 * avoid allocating. A zero-length array has no elements to change, so one instance can be shared.
 * Only EMPTY_BYTES is public.
 */
package app.core;

public final class EmptyArrays {
    private static final int SIZE_11 = 11;
    private static final int SIZE_12 = 12;
    private static final int SIZE_16 = 16;
    private static final int SIZE_26 = 26;

    private static final int[] EMPTY_INTS = new int[0];
    private static final long[] EMPTY_LONGS = new long[0];
    private static final float[] EMPTY_FLOATS = new float[0];
    private static final double[] EMPTY_DOUBLES = new double[0];
    private static final boolean[] EMPTY_BOOLEANS = new boolean[0];
    private static final String[] EMPTY_STRINGS = new String[0];
    private static final byte[][] EMPTY_BYTE_ARRAYS = new byte[0][];
    public static final byte[] EMPTY_BYTES = new byte[0];
}
