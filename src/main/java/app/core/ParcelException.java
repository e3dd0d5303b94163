/*
 * Unchecked Android runtime exception that carries only a message string.
 */
package app.core;

import android.util.AndroidRuntimeException;

final class ParcelException extends AndroidRuntimeException {
	public ParcelException(String str) {
		super(str);
	}
}
