package app.core;

/**
 * Exposes whether a trap source is active and its level.
 */
public interface TrapSource
{
	/**
	 * Checks whether the trap source is active.
	 */

	boolean isActive();

	/**
	 * Gets the level.
	 */

	int getLevel();
}
