/*
 * Implements DriveCallbacks with an empty body and adds no members.
 */
package app.core;

public final class NullConnectionCallbacks implements DriveCallbacks {
}
