package app.core;

import com.google.android.gms.common.api.Status;

/**
 * Interface for the result of an API call.
 */
public interface Result {

	/**
	 * Get the status for this result.
	 * @see Status
	 */
	Status getStatus();
}
