/*
 * Read-only view of a device's name and address string.
 */
package app.core;

public interface DeviceInfo3 {
    String getName();

    String getDeviceAddress();
}
