/*
 * Wraps an arbitrary-precision integer as a JSON number node, converting it to int, long, double,
 * string or boolean on demand and writing it unchanged to a JsonGenerator.
 */
package app.core;

import java.math.BigInteger;

public final class BigIntegerValue extends NumberPrimitive {
    private BigInteger value;

    // Range bounds are computed once at class load; the results are not kept
    static {
        BigInteger.valueOf(-2147483648L);
        BigInteger.valueOf(2147483647L);
        BigInteger.valueOf(Long.MIN_VALUE);
        BigInteger.valueOf(Long.MAX_VALUE);
    }

    public static BigIntegerValue valueOf(BigInteger value) {
        return new BigIntegerValue(value);
    }

    private BigIntegerValue(BigInteger value) {
        this.value = value;
    }

    @Override
    public final int intValue() {
        // Keeps only the low 32 bits, so 2^32 + 5 comes back as 5.
        return this.value.intValue();
    }

    @Override
    public final long longValue() {
        // Likewise keeps only the low 64 bits when the value is outside the long range.
        return this.value.longValue();
    }

    @Override
    public final double doubleValue() {
        return this.value.doubleValue();
    }

    @Override
    public final String asString() {
        return this.value.toString();
    }

    @Override
    public final boolean asBoolean() {
        // Any non-zero value, negative included, counts as true; only zero is false.
        return !BigInteger.ZERO.equals(this.value);
    }

    @Override
    public final void writeTo(JsonGenerator gen, SerializerProvider provider) {
        gen.writeNumber(this.value);
    }

    @Override
    public final boolean equals(Object o) {
        return o == this || (o != null && (o instanceof BigIntegerValue) && ((BigIntegerValue) o).value.equals(this.value));
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }
}
