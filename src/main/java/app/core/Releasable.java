package app.core;

/**
 * An interface for an object that can be released (to free a resource).
 */
public interface Releasable {

	/**
	 * Release the object.
	 */
	void release();
}
