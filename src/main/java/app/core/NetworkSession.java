package app.core;

/**
 * Finds cameras that announce themselves over Bluetooth LE and hands out the parameters to connect
 * to one: its Bluetooth connection plus the network fields of its device profile. Each device
 * found while scanning goes to the state listeners.
 */
public final class NetworkSession implements BluetoothManager, BluetoothScanner.ScanCallback {
    private final BluetoothScanner scanner;
    private final WeakList<StateListener> listeners;

    public NetworkSession(final AppContext host) {
        this.listeners = new WeakList<>();
        this.scanner = host.getAudioHelper().createScanner(this);
    }

    @Override
    public final void addStateListener(final StateListener listener) {
        listeners.add(listener);
    }

    @Override
    public final void removeStateListener(final StateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public final void start() {
        // No service filter: cameras are told apart by their address.
        scanner.startScan(null);
    }

    @Override
    public final void stop() {
        scanner.stopScan();
    }

    @Override
    public final void close() {
        scanner.close();
    }

    @Override
    public final void onDeviceFound(final BleConnection connection) {
        final FoundDevice device = new FoundDevice(connection);
        listeners.forEachLive(new WeakList.RefConsumer<StateListener>() {
            @Override
            public void accept(final StateListener listener) {
                listener.onDeviceFound(device);
            }
        });
    }

    @Override
    public final Connection connect(final DeviceInfo3 device, final PendingRequest profile) {
        final BleConnection connection = device instanceof FoundDevice ? ((FoundDevice) device).connection : null;
        return new ServerRequest(connection, profile.wifiName, profile.password, profile.ipAddress, profile.macAddress);
    }

    /** A camera seen while scanning. */
    static final class FoundDevice implements DeviceInfo3 {
        final BleConnection connection;

        FoundDevice(final BleConnection connection) {
            this.connection = connection;
        }

        @Override
        public final String getName() {
            return connection.getName();
        }

        @Override
        public final String getDeviceAddress() {
            return connection.getAddress();
        }
    }
}
