/*
 * Stores a nullable Boolean in one byte: true is 1, false is 0, null is -1.
 */
package app.core;

import androidx.annotation.Nullable;

public final class TriStateBoolean {

	public static byte toByte(@Nullable Boolean value) {
		return  value != null ? (value ? (byte) 1 : (byte) 0) : (byte) -1;
	}

	public static @Nullable Boolean fromByte(byte value) {
		switch (value) {
			case (byte) 0 /* FALSE */:
				return false;

			case (byte) 1 /* TRUE */:
				return true;

			// Every byte other than 0 or 1 decodes to null, not only -1.
			default:
				return null;
		}
	}
}
