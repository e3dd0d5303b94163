/*
 * Anything that can report a width as a float, for callers that need only the horizontal size.
 */
package app.core;

public interface Sized {

    public float getWidth();

}
