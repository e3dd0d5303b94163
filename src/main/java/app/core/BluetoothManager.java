package app.core;

/**
 * Finds the devices of one kind (scanning while started) and turns a found device into the
 * connection parameters of a camera (DeviceSearch holds one; NetworkSession and LocalSession
 * implement it).
 */
public interface BluetoothManager {
    /** Told of each device found while started. */
    interface StateListener {
        void onDeviceFound(DeviceInfo3 device);
    }

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);

    void start();

    void stop();

    void close();

    /** The parameters to connect to the found device as the profile describes it. */
    Connection connect(DeviceInfo3 device, PendingRequest profile);
}
