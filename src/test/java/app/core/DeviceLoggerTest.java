package app.core;

import static app.core.DeviceScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import app.devices.Dl1Logger;
import app.devices.NmeaGps;
import app.devices.SimTelemetry;

import com.valrinia.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.time.Duration;

/**
 * Data sources of a recording: data loggers over TCP, UDP and
 * from a file, a GPS receiver over Wi-Fi and over Bluetooth LE, a heart-rate belt. The devices are
 * added from the settings; nothing in the source starts the recording's connections (the hidden
 * core did), so the test opens them the way ConnectionSession does for the vehicle screen, through
 * ExpertCommandBuilder and the ConnectionManager, and listens in the recording's place.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLoggerTest {
    private AutoCloseable device;

    @After
    public void closeConnections() throws Exception {
        AppSingleton.getInstance().connectionManager.clearConnections();
        if (device != null) {
            device.close();
        }
    }

    /** What the recording would get: the records of the configured devices' connections. */
    static final class Recording implements SelectionListener {
        final List<RecordBuffer> records = Collections.synchronizedList(new ArrayList<RecordBuffer>());

        @Override
        public void onSelectionChanged(int type, Set<Integer> ids) {
        }

        @Override
        public void onResult(RecordBuffer record) {
            records.add(record);
        }

        @Override
        public void onFailure(MessageEvent event) {
        }

        List<int[]> positions(int count) throws InterruptedException {
            List<int[]> found = new ArrayList<>();
            for (int i = 0; i < 100 && found.size() < count; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                found.clear();
                synchronized (records) {
                    for (RecordBuffer record : records) {
                        for (int at = record.getNextIndex(0); at != Integer.MAX_VALUE; at = record.getNextIndex(at)) {
                            if (record.byteBuffer.getInt(at + 1) == 3 && record.byteBuffer.get(at + 5) == 2) {
                                found.add(new int[] {record.byteBuffer.getInt(at + 6), record.byteBuffer.getInt(at + 10)});
                            }
                        }
                    }
                }
            }
            return found;
        }
    }

    /** The connection of the device that the test added, after the phone's GPS that the app configures itself. */
    private static BaseConnection added() {
        List<BaseConnection> connections = AppSingleton.getInstance().connectionManager.connections;
        return connections.get(connections.size() - 1);
    }

    /** Opens the connections of the configured devices, as a recording does. */
    private static Recording record() {
        return record(null);
    }

    /** The same, keeping the devices' raw output in that folder where the settings ask for it. */
    private static Recording record(File folder) {
        AppContext app = AppSingleton.getInstance();
        Recording recording = new Recording();
        app.connectionManager.createConnections(ExpertCommandBuilder.create(app, false), recording, folder, true);
        app.connectionManager.setActivePid(added().builder.commands.get(0).info.id);
        app.connectionManager.connect();
        return recording;
    }

    @Test
    public void aDl1LoggerOverWifiGivesItsPositions() throws Exception {
        Dl1Logger logger = new Dl1Logger(51.5, -1.25, 5);
        device = logger;
        addWifiLogger(openSettings(), logger.port(), R.id.protocol_dl1);

        List<int[]> positions = record().positions(3);
        assertTrue(positions.size() >= 3);
        // degrees are kept times 6,000,000; the logger drives north
        assertEquals(51.5, positions.get(0)[0] / 6e6, 1e-3);
        assertEquals(-1.25, positions.get(0)[1] / 6e6, 1e-6);
        assertTrue(positions.get(2)[0] > positions.get(0)[0]);
        BaseConnection connection = added();
        assertTrue(connection instanceof TcpConnection);
        assertEquals(BaseConnection.ConnectionState.Connected, connection.getState());
    }

    @Test
    public void aSimulatorOverUdpIsGreetedThenGivesItsCarsPositions() throws Exception {
        Activity settings = openSettings();
        Activity add = openAdd(settings, 1);
        pickModel(add, 109);
        type(add, R.id.ip_address_edit, "127.0.0.1");
        tap(add.findViewById(R.id.ok));
        returnResult(settings, add);
        List<ExpertCommandBuilder> builders = ExpertCommandBuilder.create(AppSingleton.getInstance(), false);
        ExpertCommandBuilder builder = builders.get(builders.size() - 1);
        SimTelemetry simulator = new SimTelemetry(builder.timeout, 20f);
        device = simulator;

        List<int[]> positions = record().positions(3);
        assertTrue(positions.size() >= 3);
        assertEquals(java.util.Arrays.asList(0, 1), simulator.commands().subList(0, 2));
        // the car moves along the world's x axis: its latitude changes, its longitude not
        assertTrue(positions.get(2)[0] != positions.get(0)[0]);
        assertEquals(positions.get(0)[1], positions.get(2)[1], 2);
        // closing the connection tells the simulator to stop
        AppSingleton.getInstance().connectionManager.disconnect();
        for (int i = 0; i < 30 && !simulator.commands().contains(3); i++) {
            Thread.sleep(100);
        }
        assertTrue(simulator.commands().contains(3));
        assertFalse(positions.isEmpty());
    }

    @Test
    public void aGpsReceiverOverWifiGivesThePositionsOfItsSentences() throws Exception {
        NmeaGps gps = new NmeaGps(51.5, -1.25, 60);
        device = gps;
        addWifiLogger(openSettings(), gps.port(), R.id.protocol_nmea);
        // the expert setting that keeps what the devices send
        AppSingleton.getInstance().settings.setBoolean("otherExpertSaveDeviceOutput", true);
        File folder = RuntimeEnvironment.getApplication().getFilesDir();

        List<int[]> positions = record(folder).positions(3);
        File output = new File(folder, "device_output_100.nmea");
        String sentences = new String(Files.readAllBytes(output.toPath()), StandardCharsets.US_ASCII);
        assertTrue(sentences, sentences.startsWith("$GPRMC,") && sentences.contains("5130.0000,N,00115.0000,W"));
        assertEquals(BaseConnection.ConnectionState.Connected,
                added().getState());
        // the NMEA parser makes a position of each fix
        assertTrue(positions.size() >= 3);
        assertEquals(51.5, positions.get(0)[0] / 6e6, 1e-3);
        assertEquals(-1.25, positions.get(0)[1] / 6e6, 1e-3);
    }

    /**
     * The phone's Bluetooth LE stack as Robolectric's shadows play it, with one peripheral: it
     * advertises to the scans, offers one service with one notifying characteristic, and hands
     * the app's GATT callbacks over asynchronously as Android does (the shadow calls back within
     * the request, which the app's request queue and close() do not expect).
     */
    static final class Peripheral {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice device;
        final BluetoothGattCharacteristic characteristic;
        BluetoothGatt gatt;
        BluetoothGattCallback app;

        Peripheral(String name, String service, String characteristic) {
            shadowOf(adapter).setEnabled(true);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            device = adapter.getRemoteDevice("C0:11:22:33:44:55");
            shadowOf(device).setName(name);
            this.characteristic = new BluetoothGattCharacteristic(UUID.fromString(characteristic),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            this.characteristic.addDescriptor(new BluetoothGattDescriptor(GattConnection.CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service), 0);
            gattService.addCharacteristic(this.characteristic);
            this.service = gattService;
        }

        private final BluetoothGattService service;

        void advertise() {
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Advertises until the app connects (it retries after a second), then lets it subscribe. */
        void connect() {
            advertise();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            gatt = shadowOf(device).getBluetoothGatts().get(0);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
            app = shadowOf(gatt).getGattCallback();
            Handler stack = new Handler(Looper.getMainLooper());
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    stack.post(() -> app.onConnectionStateChange(g, status, state));
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    stack.post(() -> app.onServicesDiscovered(g, status));
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    stack.post(() -> app.onDescriptorWrite(g, d, status));
                }
            });
            shadowOf(gatt).notifyConnection(device.getAddress());
            shadowOf(Looper.getMainLooper()).idle();
        }

        void send(byte[] value) {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int intValue(RecordBuffer record, int code) {
        for (int at = record.getNextIndex(0); at != Integer.MAX_VALUE; at = record.getNextIndex(at)) {
            if (record.byteBuffer.getInt(at + 1) == code && record.byteBuffer.get(at + 5) == 0) {
                return record.byteBuffer.getInt(at + 6);
            }
        }
        throw new AssertionError("no " + code);
    }

    @Test
    public void aHeartRateBeltIsFoundOverBluetoothLeAndGivesTheHeartRate() throws Exception {
        Peripheral belt = new Peripheral("HRM-Pro 123", "0000180d-0000-1000-8000-00805f9b34fb",
                "00002a37-0000-1000-8000-00805f9b34fb");
        Activity settings = openSettings();
        Activity add = openAdd(settings, 4);
        DeviceSettingsPresenter presenter = pickModel(add, 402);
        assertEquals(DeviceSettingsPresenter.Step.Devices, presenter.step);
        belt.advertise();
        tap(row(add, 0));
        returnResult(settings, add);

        Recording recording = record();
        BaseConnection connection = added();
        assertTrue(connection instanceof HeartRateDevice);
        belt.connect();
        assertEquals(BaseConnection.ConnectionState.Connected, connection.getState());
        // 72 beats a minute as an 8-bit value, then 190 as a 16-bit one
        belt.send(new byte[] {0, 72});
        belt.send(new byte[] {1, (byte) 190, 0});
        assertEquals(2, recording.records.size());
        assertEquals(72000, intValue(recording.records.get(0), 41));
        assertEquals(190000, intValue(recording.records.get(1), 41));
        assertEquals(6, recording.records.get(0).byteBuffer.getInt(12));
    }

    @Test
    public void aBluetoothLeGpsGivesItsPositions() throws Exception {
        Peripheral gps = new Peripheral("GPS-25 42", "0000ffe0-0000-1000-8000-00805f9b34fb",
                "0000ffe1-0000-1000-8000-00805f9b34fb");
        Activity settings = openSettings();
        Activity add = openAdd(settings, 1);
        pickModel(add, 114);
        gps.advertise();
        tap(row(add, 0));
        returnResult(settings, add);
        Recording recording = record();
        gps.connect();
        // its fix: 2024-05-17 13:45:30.500 UTC, 51.5 N 1.25 W, 9 satellites; packed in 20 bytes
        java.nio.ByteBuffer fix = java.nio.ByteBuffer.allocate(20);
        fix.put(new byte[] {(byte) (6 | 5 << 5), 12 << 1, (byte) (17 | 5 << 5), (byte) (1 | 45 << 2), 30, (byte) (500 >> 2),
                (byte) (9 | 9 << 4), 1});
        fix.putInt(515000000).putInt(-12500000).putShort((short) 2000).putShort((short) 5120);
        gps.send(fix.array());
        gps.send(new byte[19]);
        List<int[]> positions = recording.positions(1);
        assertEquals(1, positions.size());
        assertEquals(51.5 * 6e6, positions.get(0)[0], 1);
        assertEquals(-1.25 * 6e6, positions.get(0)[1], 1);
        assertEquals(9, intValue(recording.records.get(0), 30002));
    }

    /** What the connection hands its decoders; the native engine's decoders are absent. */
    static final class Decoder extends BaseDecoder {
        final java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();

        @Override
        public int decode(ChunkBuffer input, ChunkBuffer output) {
            received.write(input.data, input.offset, input.mLength);
            return 0;
        }
    }

    /** Opens the recording's connection with its device, which must then be connected, and sends. */
    private static Decoder connectAndSend(Peripheral peripheral, Class<?> type) {
        record();
        BaseConnection connection = added();
        assertTrue(type.isInstance(connection));
        Decoder decoder = new Decoder();
        connection.addDecoder(decoder, true);
        peripheral.connect();
        assertEquals(BaseConnection.ConnectionState.Connected, connection.getState());
        peripheral.send(new byte[] {'$', 'G', 'P'});
        peripheral.send(new byte[] {'R', 'M', 'C'});
        return decoder;
    }

    @Test
    public void aDataLoggerOverBluetoothLeIsFoundByItsServiceAndWhatItSendsGoesToTheDecoders() throws Exception {
        Peripheral logger = new Peripheral("LOGGER 7", "00001ff8-0000-1000-8000-00805f9b34fb",
                "00001ff9-0000-1000-8000-00805f9b34fb");
        Activity settings = openSettings();
        Activity add = openAdd(settings, 4);
        DeviceSettingsPresenter presenter = pickModel(add, 404);
        // Bluetooth LE is offered where the phone has the feature, which the hidden lookup reads
        // (absent here): the first row stands for it
        presenter.connectionTypeCodes.set(0, 2);
        tap(row(add, 0));
        assertEquals(DeviceSettingsPresenter.Step.Devices, presenter.step);
        logger.advertise();
        tap(row(add, 0));
        tap(add.findViewById(R.id.protocol_gps));
        tap(add.findViewById(R.id.ok));
        returnResult(settings, add);
        Decoder decoder = connectAndSend(logger, DatabaseFileHandler.class);
        assertEquals("$GPRMC", new String(decoder.received.toByteArray(), StandardCharsets.US_ASCII));
    }

    @Test
    public void aLoggersFileIsReplayedAsItsDevice() throws Exception {
        Activity settings = openSettings();
        File input = AppSingleton.getInstance().findPrimaryStorageDir().getInputDir();
        assertTrue(input.isDirectory() || input.mkdirs());
        Files.write(new File(input, "session.dl1").toPath(), Dl1Logger.log(51.5, -1.25, 5, 40));
        Activity add = openAdd(settings, 4);
        DeviceSettingsPresenter presenter = pickModel(add, 404);
        tap(row(add, presenter.connectionTypeCodes.indexOf(4)));
        assertEquals(DeviceSettingsPresenter.Step.Files, presenter.step);
        assertEquals("session.dl1", presenter.files.get(0).getName());
        tap(row(add, 0));
        tap(add.findViewById(R.id.protocol_dl1));
        tap(add.findViewById(R.id.ok));
        returnResult(settings, add);

        List<int[]> positions = record().positions(3);
        assertTrue(added() instanceof FileStreamConnection);
        assertEquals(51.5, positions.get(0)[0] / 6e6, 1e-3);
        assertTrue(positions.get(2)[0] > positions.get(0)[0]);
    }
}
