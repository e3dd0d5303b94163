package app.core;

public final class CharMixer {
	// One mixing step over two four-char states, changing both in place.
	public static void mix(char[] key1, char[] key2, int index) {
		int divisor = 65535;
		// Index must be non-negative, or a negative remainder leaves the arrays.
		int i0 = index % 4;
		int clear = (key1[i0] * 32718 + key2[(index + 2) % 4]) % divisor;
		key2[(index + 3) % 4] = (char)((key1[(index + 3) % 4] * 32718 + key2[(index + 2) % 4]) / divisor);
		key1[(index + 3) % 4] = (char)clear;
	}
}
