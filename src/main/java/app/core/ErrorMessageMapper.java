/*
 * Turns a message and its cause into a single formatted string.
 */
package app.core;

public interface ErrorMessageMapper {
   String formatMessage(String message, Throwable cause);
}
