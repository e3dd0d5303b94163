package app.core;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Factory for value instances.
 *
 */
public final class ValueFactory implements Serializable {

	/**
	 * The default variant
	 */
	public static final ValueFactory DEFAULT = new ValueFactory(false);

	/**
	 * Whether decimal numbers should be represented literally, without stripping any trailing
	 * zeros. Always {@code false}.
	 */
	private final boolean lenient;

	/**
	 * Initializes a basic instance
	 *
	 * @param lenient not used; decimal values are always normalized
	 */
	private ValueFactory(boolean lenient) {
		this.lenient = false;
	}

	/**
	 * Creates an instance that normalizes decimal values
	 */
	protected ValueFactory() {
		this(false);
	}

	/**
	 * Returns the boolean instance
	 *
	 * @return {@link BooleanValue#getTrue()} or {@link BooleanValue#getFalse()}, corresponding to
	 * the specified boolean value
	 */
	public static BooleanValue ofBoolean(boolean value) {
		return value ? BooleanValue.getTrue() : BooleanValue.getFalse();
	}

	/**
	 * Returns the null instance
	 *
	 * @return the null instance
	 */
	public static NullValue ofNull() {
		return NullValue.getInstance();
	}

	/**
	 * Returns a {@code NumberPrimitive} instance wrapping the specified 32-bit integer value
	 *
	 * @param value the integer value to wrap
	 * @return a {@code NumberPrimitive} instance wrapping the specified 32-bit integer value
	 */
	public static NumberPrimitive ofInt(int value) {
		return IntNumber.valueOf(value);
	}

	/**
	 * Returns a {@code NumberPrimitive} instance wrapping the specified 64-bit integer;
	 * values in the 32-bit range are wrapped as integers
	 *
	 * @param value the long value to wrap
	 * @return a {@code NumberPrimitive} instance
	 */
	public static NumberPrimitive ofLong(long value) {
		return ((int) value == value) ? IntNumber.valueOf((int) value)
				: LongNumber.of(value);
	}

	/**
	 * Returns a {@code NumberPrimitive} instance wrapping the specified
	 * {@link BigInteger}
	 *
	 * @param value the {@code BigInteger} value to wrap
	 * @return a {@code NumberPrimitive} instance wrapping the specified
	 * {@code BigInteger}
	 */
	public static NumberPrimitive ofBigInteger(BigInteger value) {
		return BigIntegerValue.valueOf(value);
	}

	/**
	 * Returns a {@code NumberPrimitive} instance wrapping the specified double-precision
	 * floating-point value
	 *
	 * @param value the double-precision floating-point value to wrap
	 * @return a {@code NumberPrimitive} instance wrapping the specified double-precision
	 * floating-point value
	 */
	public static NumberPrimitive ofDouble(double value) {
		return DoubleNumber.valueOf(value);
	}

	/**
	 * Returns a {@code NumberPrimitive} instance wrapping the specified {@link BigDecimal}
	 *
	 * @param value the {@code BigDecimal} value to wrap
	 * @return a {@code NumberPrimitive} instance wrapping the specified {@code BigDecimal}
	 */
	public final NumberPrimitive ofDecimal(BigDecimal value) {
		return lenient ? DecimalNumber.of(value) : value.compareTo(BigDecimal.ZERO) == 0 ? DecimalNumber.ZERO
				: DecimalNumber.of(value.stripTrailingZeros());
	}

	/**
	 * Returns a {@code StringValue} instance wrapping the specified {@link String}
	 *
	 * @param value the {@code String} value to wrap
	 * @return a {@code StringValue} instance wrapping the specified {@code String}
	 */
	public static StringValue ofString(String value) {
		return StringValue.valueOf(value);
	}

	/**
	 * Returns a {@code BinaryValue} instance wrapping the specified array of {@code bytes}
	 *
	 * @param value the {@code byte[]} value to wrap
	 * @return a {@code BinaryValue} instance wrapping the specified {@code byte[]}
	 */
	public static BinaryValue ofBytes(byte[] value) {
		return BinaryValue.wrap(value);
	}


	/**
	 * Returns a new {@code Value} instance wrapping the specified {@code value}.
	 *
	 * @param value the object value to wrap
	 * @return a new {@code Value} instance wrapping the specified {@code value}
	 */
	public static Value ofObject(Object value) {
		return new ObjectValue(value);
	}

}
