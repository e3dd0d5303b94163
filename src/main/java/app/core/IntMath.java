/*
 * Static int helpers built on Java's truncating / and %; previousIndex wraps, so previousIndex(0,
 * 4) gives (0 + 4 - 1) % 4 = 3.
 */
package app.core;

public final class IntMath {
	public static int divide(int numerator, int denominator) {
		return numerator / denominator;
	}

	public static int remainder(int dividend, int divisor) {
		return dividend % divisor;
	}

	public static int multiplyAdd(int a, int b, int c) {
		return a * c + b;
	}

	public static int previousIndex(int i, int length) {
		return (i + length - 1) % length;
	}
}
