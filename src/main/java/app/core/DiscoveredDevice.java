package app.core;

/**
 * A device found by a Bluetooth scan: its name and address.
 */
public final class DiscoveredDevice {
    public final String name;
    public final String address;

    public DiscoveredDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
