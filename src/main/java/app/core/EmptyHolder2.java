/*
 * Declares a final class that has no members.
 */
package app.core;

public final class EmptyHolder2 {
}
