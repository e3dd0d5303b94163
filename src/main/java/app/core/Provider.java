/*
 * Hands out a Source on request.
 */
package app.core;

public abstract interface Provider
{
	public abstract Source getSource();
}
