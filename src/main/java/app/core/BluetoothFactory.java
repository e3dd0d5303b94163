package app.core;

/**
 * The Bluetooth of the device as the app uses it: scanners, feature checks and service ids.
 */
public interface BluetoothFactory {
    BluetoothScanner createScanner(BluetoothScanner.ScanCallback callback);

    boolean hasBleFeature();

    boolean hasBluetoothFeature();

    Uuid parseUuid(String idString);

    ScanController createAdvertiser(ScanController.ScanResultListener callback);
}
