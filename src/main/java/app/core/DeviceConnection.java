package app.core;

/**
 * The link that DeviceConnection2 currently runs over: the BLE device, its state as the request
 * queue sees it, and the characteristics found for it (notify, write and read).
 */
public final class DeviceConnection {
    public final BleConnection bleConnection;
    public BleConnection.ConnectionState state;
    public RawDataSource notify;
    public RawDataSource write;
    public RawDataSource read;

    public DeviceConnection(BleConnection bleConnection) {
        this.bleConnection = bleConnection;
        this.state = BleConnection.ConnectionState.Disconnected;
    }

    public final void markConnected() {
        state = BleConnection.ConnectionState.Connected;
    }

    /**
     * Requests the value of the notify characteristic; the value arrives through the callbacks.
     */
    public final boolean readData() {
        return notify != null && bleConnection.readCharacteristic(notify);
    }
}
