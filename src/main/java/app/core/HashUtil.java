/*
 * Hashes several values; both branches match, since Objects.hash calls Arrays.hashCode.
 */
package app.core;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

public class HashUtil {
	public static int hash(Object... values) {
		if (Build.VERSION.SDK_INT >= 19) {
			return Objects.hash(values);
		} else {
			return Arrays.hashCode(values);
		}
	}
}
