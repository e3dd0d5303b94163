/*
 * Unchecked exception carrying a fixed cancellation message and no cause.
 */
package app.core;

public final class OperationCanceledException extends RuntimeException {
    public OperationCanceledException() {
        super("The operation has been canceled.");
    }
}
