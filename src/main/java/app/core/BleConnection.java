package app.core;

import java.util.List;

/**
 * A Bluetooth LE device as the app's GATT client sees it (GattConnection). Results arrive at the
 * ActionCallbacks handed to connect.
 */
public interface BleConnection {

    String getName();

    /** The device's Bluetooth address. */
    String getAddress();

    boolean connect(ActionCallbacks callbacks);

    void disconnect();

    void close();

    boolean discoverServices();

    boolean startServiceDiscovery();

    List<ConfigLoader> getServices();

    boolean readCharacteristic(RawDataSource characteristic);

    boolean writeCharacteristic(RawDataSource characteristic, byte[] value);

    boolean writeCharacteristicValue(RawDataSource characteristic, int value);

    boolean setCharacteristicNotification(RawDataSource characteristic, boolean enabled);

    void requestMtu(int mtu);

    /**
     * Outcome of a GATT operation.
     */
    enum GattStatus {
        Ok,
        Failed,
        InsufficientEncryption
    }

    /**
     * Link state of the device; MV stands for a state outside the four profile states.
     */
    enum ConnectionState {
        MV,
        Disconnected,
        Connecting,
        Connected,
        Disconnecting
    }
}
