/*
 * Static helpers build a fresh HashSet from an array, optionally seeded with an existing set, and
 * the nested factories allocate primitive arrays of a requested length for ChunkedArrayBuilder;
 * the instance fields hold one factory per primitive type and start null until assigned.
 */
package app.core;

import java.util.HashSet;
import java.util.Set;

public final class ArrayUtil {
    public BooleanArrayFactory booleanFactory = null;
    public ByteArrayFactory byteFactory = null;
    public ShortArrayFactory shortFactory = null;
    public IntArrayFactory intFactory = null;
    public LongArrayFactory longFactory = null;
    public FloatArrayFactory floatFactory = null;
    public DoubleArrayFactory doubleFactory = null;

    /**
     * A null array yields an empty set, and duplicates collapse, so {a, a, b} gives a set of size
     * 2.
     */
    public static <T> HashSet<T> toHashSet(T[] items) {
        HashSet<T> set = new HashSet<T>();
        if (items != null) {
            for (T add : items) {
                set.add(add);
            }
        }
        return set;
    }

    /**
     * Always returns a new set, so the given set is left untouched; either argument may be null,
     * and both null gives an empty set.
     */
    public static <T> HashSet<T> mergeToHashSet(Set<T> set, T[] items) {
        HashSet<T> set2 = new HashSet<T>();
        if (set != null) {
            set2.addAll(set);
        }
        if (items != null) {
            for (T add : items) {
                set2.add(add);
            }
        }
        return set2;
    }

    /**
     * Each factory below differs only in element type; allocate returns the new array typed as
     * Object.
     */
    public static final class ByteArrayFactory extends ChunkedArrayBuilder<byte[]> {
        @Override
        public final Object allocate(int i) {
            // A negative length throws NegativeArraySizeException; elements start at zero.
            return new byte[i];
        }
    }

    public static final class BooleanArrayFactory extends ChunkedArrayBuilder<boolean[]> {
        @Override
        public final Object allocate(int i) {
            return new boolean[i];
        }
    }

    public static final class DoubleArrayFactory extends ChunkedArrayBuilder<double[]> {
        @Override
        public final Object allocate(int i) {
            return new double[i];
        }
    }

    public static final class FloatArrayFactory extends ChunkedArrayBuilder<float[]> {
        @Override
        public final Object allocate(int i) {
            return new float[i];
        }
    }

    public static final class IntArrayFactory extends ChunkedArrayBuilder<int[]> {
        @Override
        public final Object allocate(int i) {
            return new int[i];
        }
    }

    public static final class LongArrayFactory extends ChunkedArrayBuilder<long[]> {
        @Override
        public final Object allocate(int i) {
            return new long[i];
        }
    }

    public static final class ShortArrayFactory extends ChunkedArrayBuilder<short[]> {
        @Override
        public final Object allocate(int i) {
            return new short[i];
        }
    }
}
