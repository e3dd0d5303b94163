/*
 * Empty marker type for events passed to DeprecatedDriveListener.onEvent.
 */
package app.core;

public interface DriveEvent {
}
