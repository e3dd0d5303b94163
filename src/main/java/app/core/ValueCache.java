/*
 * Caches numeric values by long key: either a bare type code, or a type code in the upper 32 bits
 * paired with a second code in the lower 32. load fills the cache from a RecordBuffer, and
 * addValues fills it by sampling DataSeries at a matching or interpolated position. The getters
 * read values back as double, int or long, giving NaN, Integer.MAX_VALUE or Long.MAX_VALUE when
 * the key is absent or holds another type. Every public method locks the instance.
 */
package app.core;

import java.util.Collection;

public final class ValueCache {

    private final LongSparseArray2<Object> entries = new LongSparseArray2<>();

    /**
     * True only after load reads a record-wide code other than Integer.MAX_VALUE. It decides
     * whether load adds paired keys and how getPrimaryInt reads keys.
     */
    private boolean enabled = false;

    public final synchronized boolean isEnabled() {

        return enabled;
    }

    public final synchronized int size() {

        return entries.size;
    }

    public final synchronized int getLowInt(final int index) {

        // The cast keeps the low 32 bits of the key at that index.
        return (int) entries.keys[index];
    }

    public final synchronized int getPrimaryInt(final int index) {

        // When enabled, returns the upper half of the key if it is non-zero, otherwise the low
        // half. For example, key (7 << 32) | 4 gives 7 and bare key 9 gives 9. When not enabled it
        // returns Integer.MAX_VALUE.
        return enabled ? (int) (entries.keys[index] >> 32) != 0
                ? (int) (entries.keys[index] >> 32)
                : getLowInt(index) : Integer.MAX_VALUE;
    }

    public final synchronized void clear() {

        // Nulls values directly in the array and resets its size and garbage fields, leaving
        // capacity in place.
        final int n = entries.size;

        final Object[] values = entries.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        entries.size = 0;
        entries.garbage = false;
    }

    private void readEntry(final RecordBuffer record, final int index, final int primary,
            final boolean computed) {

        // An entry stores its type byte at offset 5, its code as an int at offset 1 and its
        // payload from offset 6.
        final byte type = record.byteBuffer.get(index + 5);

        long k = 0;

        switch (type) {

            case 0:
            case 1:
            case 2:
            case 3: {
                final int secondary = record.byteBuffer.getInt(index + 1);
                // The paired key puts the entry code high and the record code low; for example,
                // record code 4 and entry code 7 give 30064771076. When the codes match or the
                // record code is Integer.MAX_VALUE, the bare entry code is used.
                k = computed ? primary != secondary && primary != Integer.MAX_VALUE
                        ? (secondary & 0xffffffffL) << 32 | primary & 0xffffffffL
                        : secondary : secondary;
                break;
            }
            default:
                break;
        }

        switch (type) {

            case 0:
                entries.put(k, record.byteBuffer.getInt(index + 6));
                break;
            case 1:
                entries.put(k, record.byteBuffer.getLong(index + 6));
                break;
            case 2: {
                // two 32-bit halves, low word first
                final int low = record.byteBuffer.getInt(index + 6);
                final int high = record.byteBuffer.getInt(index + 10);
                entries.put(k, low & 0xffffffffL | (high & 0xffffffffL) << 32);
                break;
            }
            case 3:
                // Doubles are read by the record's own readDouble at the entry index rather than
                // at offset 6.
                entries.put(k, record.readDouble(index));
                break;
            // Unknown type bytes store nothing.
            default:
                break;
        }
    }

    public final synchronized void load(final RecordBuffer record) {

        // The record-wide code sits at byte offset 4.
        final int primary = record.byteBuffer.getInt(4);

        enabled = primary != Integer.MAX_VALUE;

        // getNextIndex walks the entries from 0 until it returns Integer.MAX_VALUE.
        int index = record.getNextIndex(0);

        while (index != Integer.MAX_VALUE) {

            // Each entry is stored under its bare code, and again under the paired key when
            // enabled, so both kinds of lookup find it.
            readEntry(record, index, primary, false);

            if (enabled) {

                readEntry(record, index, primary, true);
            }

            index = record.getNextIndex(index);
        }
    }

    public final synchronized void addValues(final int coprimary,
            final Collection<DataSeries> numerators, final DataSeries denominator, final double value,
            final boolean bool) {

        if (denominator != null && numerators != null && numerators.size() != 0) {

            // Position of value in the denominator series; Integer.MAX_VALUE aborts. Indexes out
            // of range read as NaN below.
            final int index = denominator.indexOf(false, value);

            if (index != Integer.MAX_VALUE) {

                final double currentValue = denominator.values != null && index >= 0
                        && index < denominator.mLength ? denominator.values[index] : Double.NaN;

                // An exact match copies each numerator's sample at that index unchanged.
                if (value == currentValue) {

                    for (final DataSeries numerator : numerators) {

                        final double numeratorValue = numerator.values != null && index >= 0
                                && index < numerator.mLength ? numerator.values[index] : Double.NaN;

                        final int primary = numerator.typeCode;
                        final int secondary = coprimary;
                        // Same packing as pairKey(coprimary, typeCode): type code high and
                        // coprimary low, or the bare type code.
                        final long key = primary == secondary || secondary == Integer.MAX_VALUE
                                ? primary : (primary & 0xffffffffL) << 32 | secondary & 0xffffffffL;

                        entries.put(key, numeratorValue);
                    }

                } else if (bool) {

                    // Interpolation needs a previous point, so index 0 stores nothing.
                    if (index == 0) {
                        return;
                    }

                    final double denominatorPreviousValue =
                            denominator.values != null && index - 1 >= 0
                                    && index - 1 < denominator.mLength ? denominator
                                    .values[index - 1] : Double.NaN;

                    // Fraction of the way from the previous sample to the current one. For
                    // example, previous 10, current 20 and value 14 give 0.4, which
                    // numerator.interpolate receives along with the index.
                    final double valueRel =
                            (value - denominatorPreviousValue) / (currentValue
                                    - denominatorPreviousValue);

                    for (final DataSeries numerator : numerators) {

                        // Type code 6 takes the sample at index as it is, instead of an
                        // interpolated value.
                        if (numerator.typeCode == 6) {

                            final double numeratorValue =
                                    numerator.values != null && index >= 0 && index <
                                            numerator.mLength ? numerator.values[index] : Double.NaN;

                            final int secondary = coprimary;
                            final int primary = numerator.typeCode;
                            final long key = primary == secondary || secondary == Integer.MAX_VALUE
                                    ? primary : (primary & 0xffffffffL) << 32 | secondary & 0xffffffffL;

                            entries.put(key, numeratorValue);

                        } else {

                            final int secondary = coprimary;
                            final int primary = numerator.typeCode;
                            final long key = primary == secondary || secondary == Integer.MAX_VALUE
                                    ? primary : (primary & 0xffffffffL) << 32 | secondary & 0xffffffffL;

                            entries.put(key, numerator.interpolate(index, valueRel));
                        }
                    }
                }
            }
        }
    }

    // Combines a coprimary and a type code into one key; the bare type code when they
    // are equal or no coprimary is set.
    private static long pairKey(final int coprimary, final int typeCode) {

        return coprimary != typeCode && coprimary != Integer.MAX_VALUE
                ? (typeCode & 0xffffffffL) << 32 | coprimary & 0xffffffffL : typeCode;
    }

    public final synchronized double getDoubleForPair(final int coprimary,
            final int typeCode) {

        return lookupDouble(pairKey(coprimary, typeCode), typeCode);
    }

    public final synchronized double getDouble(final int typeCode) {

        return lookupDouble(typeCode, typeCode);
    }

    private double lookupDouble(final long k, final int typeCode) {

        final Object value = entries.get(k);

        // A Double comes back as stored, and an Integer is decoded through UnitTable.decodeValue
        // with the type code. A Long or a missing value gives NaN.
        return value instanceof Double ? (Double) value : value instanceof Integer
                ? UnitTable.decodeValue(typeCode, (Integer) value) : Double.NaN;
    }

    public final synchronized int getInt(final int k) {

        final Object value = entries.get(k);

        return value instanceof Integer ? (Integer) value : Integer.MAX_VALUE;
    }

    public final synchronized long getLong() {

        // pairKey(1, 1) reduces to the bare key 1, since the codes match.
        final Object o = entries.get(pairKey(1, 1));

        // A stored Double is converted with UnitTable.encodeLong; anything else, including an
        // Integer, yields Long.MAX_VALUE.
        return o instanceof Long ? (Long) o : o instanceof Double ? UnitTable
                .encodeLong((Double) o) : Long.MAX_VALUE;
    }

    public final synchronized long getLongAt(final int k) {

        final Object o = entries.get(k);

        return o instanceof Long ? (Long) o : o instanceof Double ? UnitTable
                .encodeLong((Double) o) : Long.MAX_VALUE;
    }

    public final synchronized void putDouble(final int k, final double value) {

        // The int key is widened to a bare long key, the same form getDouble and getInt look up.
        entries.put(k, value);
    }

    public final synchronized void putInt(final int k, final int value) {

        entries.put(k, value);
    }
}
