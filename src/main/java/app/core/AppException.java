/*
 * A checked exception with no members of its own beyond the implicit no-argument constructor.
 */
package app.core;

public final class AppException extends Exception {
}
