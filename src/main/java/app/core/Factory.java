/*
 * Declares a single method that builds a CheckableItem2 from an int size.
 */
package app.core;

public interface Factory {

    CheckableItem2 create(int size);
}
