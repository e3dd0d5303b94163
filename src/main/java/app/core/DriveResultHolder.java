/*
 * Deprecated Provider subtype exposing a single ResultValue through getValue.
 */
package app.core;

@Deprecated
public interface DriveResultHolder extends Provider {
    ResultValue getValue();
}
