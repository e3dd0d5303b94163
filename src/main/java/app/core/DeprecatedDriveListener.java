/*
 * Deprecated tag-interface listener that receives DriveEvent objects through onEvent.
 */
package app.core;

@Deprecated
public interface DeprecatedDriveListener extends TagInterface {
    void onEvent(DriveEvent event);
}
