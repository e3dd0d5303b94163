/*
 * Carries a three-state Boolean with an optional message and numeric code, and shares three
 * constant instances for the plain true, false and empty cases. create hands back a shared
 * constant when no message and no code are given, and a new instance otherwise. readResolve maps
 * deserialized plain results back to those constants so they stay unique.
 */
package app.core;

import java.io.Serializable;

public final class BoolResult implements Serializable {
	public static final BoolResult TRUE_RESULT = new BoolResult(Boolean.TRUE, null, null);
	public static final BoolResult FALSE_RESULT = new BoolResult(Boolean.FALSE, null, null);
	public static final BoolResult EMPTY_RESULT = new BoolResult(null, null, null);
	public Boolean value;
	private String message;
	public Integer code;

	public BoolResult(Boolean value, String message, Integer code) {
		this.value = value;
		this.message = message;
		this.code = code;
	}

	public static BoolResult create(boolean value, String message, Integer code) {
		// Example: create(true, null, 7) starts from TRUE_RESULT and then swaps in a new instance
		// holding code 7; the constants themselves are not changed here.
		BoolResult result = value ? TRUE_RESULT : FALSE_RESULT;
		if(message != null) {
			result = new BoolResult(result.value, message, result.code);
		}

		if(code != null) {
			result = new BoolResult(result.value, result.message, code);
		}

		return result;
	}

	protected final Object readResolve() {
		return this.message == null && this.code == null?(this.value == null?EMPTY_RESULT:(this.value.booleanValue()?TRUE_RESULT:FALSE_RESULT)):this;
	}
}
