package app.core;

/**
 * Callback that receives the result of an API call.
 */
public interface ApiResultCallback<R extends Result> {

	/**
	 * Called with the result of the call.
	 */
	void onResult(R result);
}
