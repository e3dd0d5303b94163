/*
 * Runs classic Bluetooth discovery and reports each named device that passes the name filters once
 * per scan. startScan registers one receiver for device-found and discovery-finished broadcasts
 * and starts discovery. The receiver reads the shared scanning flag, filters and seen-address set,
 * and restarts discovery whenever it ends while the flag is set. stopScan clears the flag, cancels
 * discovery and unregisters the receiver, so the two calls must alternate. scanDevices only
 * filters already bonded devices and never starts discovery.
 */
package app.core;

import androidx.core.content.ContextCompat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BluetoothScanner2 implements ScanController {

    private final BroadcastReceiver discoveryReceiver;
    final ScanResultListener listener;
    final BluetoothAdapter bluetoothAdapter;
    private Context context;
    Collection<String> nameFilters;
    /**
     * Addresses already reported in the current scan; cleared at each start so devices are
     * reported again.
     */
    Set<String> foundAddresses;
    /**
     * Set by startScan and cleared by stopScan; the receiver reads it to decide whether to restart
     * discovery.
     */
    boolean scanning;

    /**
     * The receiver is built once here and reused for every scan. The adapter may be null, which
     * startScan, scanDevices and getScanState check. nameFilters stays null until the first scan.
     */
    public BluetoothScanner2(final Context context, final BluetoothAdapter bluetoothAdapter, final ScanResultListener listener) {
        super();
        this.discoveryReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if ("android.bluetooth.device.action.FOUND".equals(action)) {
                    final BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    // A device needs a non-null name, and a null filter collection accepts every
                    // name. The address check means a device found twice in one scan, say at 10 s
                    // and 25 s, reaches the listener only at 10 s.
                    if (bluetoothDevice.getName() != null && (BluetoothScanner2.this.nameFilters == null || NameFilter.matches(bluetoothDevice.getName(), BluetoothScanner2.this.nameFilters)) && !BluetoothScanner2.this.foundAddresses.contains(bluetoothDevice.getAddress())) {
                        BluetoothScanner2.this.foundAddresses.add(bluetoothDevice.getAddress());
                        BluetoothScanner2.this.listener.onResult(new DiscoveredDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress()));
                    }
                }
                else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action) && BluetoothScanner2.this.scanning) {
                    // Keep discovering until the scan is stopped.
                    BluetoothScanner2.this.bluetoothAdapter.startDiscovery();
                }
            }
        };
        this.context = context;
        this.listener = listener;
        this.foundAddresses = new HashSet<>();
        this.bluetoothAdapter = bluetoothAdapter;
    }

    @Override
    public final void startScan(final List<String> nameFilters) {
        // Does nothing unless no scan is running, the adapter exists and is enabled, and fine
        // location permission is granted (0 is PERMISSION_GRANTED).
        if (!this.scanning && ((this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) ? ScanState.TurnedOn : ScanState.TurnedOff) == ScanState.TurnedOn && ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            this.scanning = true;
            this.foundAddresses.clear();
            final IntentFilter intentFilter = new IntentFilter("android.bluetooth.device.action.FOUND");
            final IntentFilter intentFilter2 = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            // The same receiver is registered for both actions and is removed by the single
            // unregister call in stopScan.
            this.context.registerReceiver(this.discoveryReceiver, intentFilter);
            this.context.registerReceiver(this.discoveryReceiver, intentFilter2);
            // The filters are assigned before discovery starts, so the first found-device
            // broadcast already uses them.
            this.nameFilters = nameFilters;
            this.bluetoothAdapter.startDiscovery();
        }
    }

    @Override
    public final void stopScan() {
        if (this.scanning) {
            this.scanning = false;
            // Cancels only an active discovery; between restarts there may be none running.
            if (this.bluetoothAdapter.isDiscovering()) {
                this.bluetoothAdapter.cancelDiscovery();
            }
            // Runs only inside the scanning branch, so it pairs with the registration in
            // startScan, and a second stopScan is a no-op.
            this.context.unregisterReceiver(this.discoveryReceiver);
        }
    }

    @Override
    public final List<DiscoveredDevice> scanDevices(final List<String> list) {
        // Always returns a list, which is empty when the adapter is null, there are no bonded
        // devices or none match.
        final ArrayList<DiscoveredDevice> list2 = new ArrayList<DiscoveredDevice>();
        if (this.bluetoothAdapter != null) {
            final Set<BluetoothDevice> bondedDevices = this.bluetoothAdapter.getBondedDevices();
            if (bondedDevices != null) {
                for (final BluetoothDevice bluetoothDevice : bondedDevices) {
                    if (NameFilter.matches(bluetoothDevice.getName(), list)) {
                        list2.add(new DiscoveredDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress()));
                    }
                }
            }
        }
        return list2;
    }

    @Override
    public final ScanState getScanState() {
        if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
            return ScanState.TurnedOn;
        }
        return ScanState.TurnedOff;
    }

    // Reports whether the fine location permission is granted.
    @Override
    public final boolean isScanning() {
        return ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") == 0;
    }
}
