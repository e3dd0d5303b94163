package app.core;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.HashSet;

/**
 * Bluetooth LE scan for the devices that offer one service. Each device is handed to the callback
 * once per scan, as a GattConnection to it.
 */
public final class BleScanner extends android.bluetooth.le.ScanCallback implements BluetoothScanner {
    private final Context context;
    private final BluetoothScanner.ScanCallback callback;
    private final HashSet<String> found = new HashSet<>();
    private BluetoothLeScanner scanner;

    public BleScanner(Context context, BluetoothScanner.ScanCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final boolean hasLocationPermission() {
        return this.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final void startScan(Uuid serviceUuid) {
        stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        this.found.clear();
        this.scanner = adapter.getBluetoothLeScanner();
        // A model that names no service (113) is searched among all devices.
        ScanFilter filter = serviceUuid == null ? new ScanFilter.Builder().build()
                : new ScanFilter.Builder().setServiceUuid(new ParcelUuid(((UuidWrapper) serviceUuid).uuid)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        this.scanner.startScan(Collections.singletonList(filter), settings, this);
    }

    @Override
    public final void stopScan() {
        if (this.scanner != null) {
            this.scanner.stopScan(this);
            this.scanner = null;
        }
    }

    @Override
    public final void close() {
        stopScan();
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (device != null && this.found.add(device.getAddress())) {
            this.callback.onDeviceFound(new GattConnection(this.context, device));
        }
    }
}
