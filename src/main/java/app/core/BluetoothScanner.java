package app.core;

/**
 * Scans for Bluetooth LE devices that offer a service and hands each one found to its
 * ScanCallback (BluetoothFactory.createScanner makes one).
 */
public interface BluetoothScanner {

    /**
     * False while the location permission that LE scans need is missing.
     */
    boolean hasLocationPermission();

    void startScan(Uuid serviceUuid);

    void stopScan();

    void close();

    interface ScanCallback {
        void onDeviceFound(BleConnection device);
    }
}
