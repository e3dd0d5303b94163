package app.core;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.File;
import java.util.Arrays;

/**
 * The Bluetooth LE link of model 113 (kind 8). It scans for the device whose name equals the
 * builder label, connects, subscribes to the first notifying characteristic of the builder's
 * service (of any service when the model names none) and hands what arrives to the connection's
 * decoders; what they answer is written to the service's first writable characteristic. The
 * device's protocol itself is the decoders' work. All state changes hold the lock on this instance.
 */
public class DocumentFileHandler extends BaseConnection implements BluetoothScanner.ScanCallback, ActionCallbacks {
    private final BluetoothScanner scanner;
    private final TaskExecutor handler;
    private final String deviceName;
    private final Uuid serviceUuid;
    private final ReconnectTask reconnectTask;
    private final ChunkBuffer rxBuffer;
    private final ChunkBuffer txBuffer;
    private BleConnection gatt;
    private RawDataSource readCharacteristic;
    private RawDataSource writeCharacteristic;
    private boolean connectRequested;

    public DocumentFileHandler(AppContext appContext, ExpertCommandBuilder expertCommandBuilder, File file, boolean z) {
        super(appContext, expertCommandBuilder, file, z);
        this.handler = appContext.getFileHelper().createTask();
        this.deviceName = expertCommandBuilder.label;
        this.serviceUuid = expertCommandBuilder.profile;
        this.scanner = appContext.getAudioHelper().createScanner(this);
        this.reconnectTask = new ReconnectTask();
        this.rxBuffer = new ChunkBuffer();
        this.txBuffer = new ChunkBuffer();
    }

    @Override
    public final void close() {
        synchronized (this) {
            this.handler.removeCallbacks(this.reconnectTask);
            this.scanner.close();
            if (this.gatt != null) {
                this.gatt.close();
            }
            this.gatt = null;
        }
    }

    @Override
    public final void connect() {
        super.connect();
        synchronized (this) {
            if (this.scanner.hasLocationPermission()) {
                this.connectRequested = true;
                setState(ConnectionState.Connecting);
                // A device kept from an earlier scan is connected again without a scan.
                if (this.gatt != null) {
                    this.gatt.connect(this);
                } else {
                    this.scanner.startScan(this.serviceUuid);
                }
            } else {
                setState(ConnectionState.NoLocationPermission);
            }
        }
    }

    @Override
    public final void disconnect() {
        super.disconnect();
        synchronized (this) {
            this.connectRequested = false;
            setState(ConnectionState.Disconnected);
            this.handler.removeCallbacks(this.reconnectTask);
            if (this.gatt != null) {
                this.gatt.disconnect();
            } else {
                this.scanner.stopScan();
            }
        }
    }

    @Override
    public final void onDeviceFound(BleConnection bleConnection) {
        synchronized (this) {
            // Only the first device with exactly this name is taken.
            if (this.gatt == null && bleConnection.getName() != null && bleConnection.getName().equals(this.deviceName)) {
                this.scanner.stopScan();
                this.gatt = bleConnection;
                if (this.connectRequested) {
                    this.gatt.connect(this);
                }
            }
        }
    }

    @Override
    public final void onSelectionDetailChanged(BleConnection.GattStatus gattStatus, BleConnection.ConnectionState linkState) {
        synchronized (this) {
            if (linkState == BleConnection.ConnectionState.Connected && gattStatus == BleConnection.GattStatus.Ok) {
                this.gatt.discoverServices();
            } else if (linkState == BleConnection.ConnectionState.Connected || linkState == BleConnection.ConnectionState.Disconnected) {
                this.readCharacteristic = null;
                this.writeCharacteristic = null;
                // A dropped or refused link is tried again after two seconds while a connection
                // is requested.
                if (this.connectRequested) {
                    setState(ConnectionState.Waiting);
                    this.handler.removeCallbacks(this.reconnectTask);
                    this.handler.postDelayed(this.reconnectTask, 2000);
                } else {
                    setState(ConnectionState.Disconnected);
                }
            }
        }
    }

    /** The services are discovered: the link subscribes and is open. */
    @Override
    public final void onSelectionChanged(BleConnection.GattStatus gattStatus) {
        synchronized (this) {
            if (this.gatt == null) {
                return;
            }
            if (gattStatus == BleConnection.GattStatus.Ok) {
                for (ConfigLoader service : this.gatt.getServices()) {
                    if (this.serviceUuid != null && !service.getConfig().equals(this.serviceUuid)) {
                        continue;
                    }
                    for (BluetoothGattCharacteristic c : ((GattService) service).service.getCharacteristics()) {
                        RawDataSource characteristic = new CharacteristicWrapper(c);
                        if (this.readCharacteristic == null && characteristic.isReady()) {
                            this.readCharacteristic = characteristic;
                        }
                        if (this.writeCharacteristic == null && (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                            this.writeCharacteristic = characteristic;
                        }
                    }
                }
            }
            // Without a characteristic to listen to, the link is dropped and tried again.
            if (this.readCharacteristic == null || !this.gatt.setCharacteristicNotification(this.readCharacteristic, true)) {
                this.gatt.disconnect();
                return;
            }
            setState(ConnectionState.Connected);
            onLinkOpened();
        }
    }

    /** A notification: its value goes to the decoders, and their answer to the device. */
    @Override
    public final void onItemAdded(RawDataSource rawDataSource, BleConnection.GattStatus gattStatus) {
        synchronized (this) {
            byte[] value = rawDataSource.getValue();
            if (this.readCharacteristic == null || value == null || !rawDataSource.getUuid().equals(this.readCharacteristic.getUuid())) {
                return;
            }
            this.rxBuffer.mLength = 0;
            this.rxBuffer.offset = 0;
            this.rxBuffer.finished = false;
            this.rxBuffer.data = value;
            this.rxBuffer.mLength = value.length;
            process(this.rxBuffer, this.txBuffer);
            if (this.txBuffer.mLength != 0 && this.writeCharacteristic != null) {
                this.txBuffer.prepare();
                this.gatt.writeCharacteristic(this.writeCharacteristic, Arrays.copyOf(this.txBuffer.data, this.txBuffer.mLength));
            }
            this.txBuffer.mLength = 0;
            this.txBuffer.offset = 0;
            this.txBuffer.finished = false;
        }
    }

    @Override
    public final void onItemChanged(RawDataSource rawDataSource, BleConnection.GattStatus gattStatus) {
    }

    @Override
    public final void onItemRemoved(BleConnection.GattStatus gattStatus) {
    }

    @Override
    public final void showProgress() {
    }

    @Override
    public final void hideProgress() {
    }

    final class ReconnectTask implements Runnable {
        @Override
        public final void run() {
            synchronized (DocumentFileHandler.this) {
                if (connectRequested && gatt != null) {
                    setState(ConnectionState.Connecting);
                    gatt.connect(DocumentFileHandler.this);
                }
            }
        }
    }
}
