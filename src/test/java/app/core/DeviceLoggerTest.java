package app.core;

import static app.core.DeviceScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/**
 * Data sources of a recording (issue 8, second and fourth jobs): data loggers over TCP and UDP.
 * The devices are added from the settings; nothing in the source starts the recording's
 * connections (the hidden core did), so the test opens them the way ConnectionSession does for
 * the vehicle screen, through ExpertCommandBuilder and the ConnectionManager, and listens in
 * the recording's place.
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

    /** Opens the connections of the configured devices, as a recording does. */
    private static Recording record() {
        return record(null);
    }

    /** The same, keeping the devices' raw output in that folder where the settings ask for it. */
    private static Recording record(File folder) {
        AppContext app = AppSingleton.getInstance();
        Recording recording = new Recording();
        app.connectionManager.createConnections(ExpertCommandBuilder.create(app, false), recording, folder, true);
        BaseConnection first = app.connectionManager.connections.get(0);
        app.connectionManager.setActivePid(first.builder.commands.get(0).info.id);
        app.connectionManager.connect();
        return recording;
    }

    @Test
    public void aDl1LoggerOverWifiGivesItsPositions() throws Exception {
        Dl1Logger logger = new Dl1Logger(51.5, -1.25, 5);
        device = logger;
        Activity settings = openSettings();
        Activity add = openAdd(settings, 4);
        DeviceSettingsPresenter presenter = pickModel(add, 404);
        tap(row(add, presenter.connectionTypeCodes.indexOf(3)));
        type(add, R.id.ip_address_edit, "127.0.0.1");
        type(add, R.id.port_edit, Integer.toString(logger.port()));
        tap(add.findViewById(R.id.protocol_dl1));
        tap(add.findViewById(R.id.ok));
        returnResult(settings, add);

        List<int[]> positions = record().positions(3);
        assertTrue(positions.size() >= 3);
        // degrees are kept times 6,000,000; the logger drives north
        assertEquals(51.5, positions.get(0)[0] / 6e6, 1e-3);
        assertEquals(-1.25, positions.get(0)[1] / 6e6, 1e-6);
        assertTrue(positions.get(2)[0] > positions.get(0)[0]);
        BaseConnection connection = AppSingleton.getInstance().connectionManager.connections.get(0);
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
        ExpertCommandBuilder builder = ExpertCommandBuilder.create(AppSingleton.getInstance(), false).get(0);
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
    public void aGpsReceiverOverWifiIsReadButItsSentencesWaitForTheNativeParser() throws Exception {
        NmeaGps gps = new NmeaGps(51.5, -1.25, 60);
        device = gps;
        Activity settings = openSettings();
        Activity add = openAdd(settings, 4);
        DeviceSettingsPresenter presenter = pickModel(add, 404);
        tap(row(add, presenter.connectionTypeCodes.indexOf(3)));
        type(add, R.id.ip_address_edit, "127.0.0.1");
        type(add, R.id.port_edit, Integer.toString(gps.port()));
        tap(add.findViewById(R.id.protocol_nmea));
        tap(add.findViewById(R.id.ok));
        returnResult(settings, add);
        // the expert setting that keeps what the devices send
        AppSingleton.getInstance().settings.setBoolean("otherExpertSaveDeviceOutput", true);
        File folder = RuntimeEnvironment.getApplication().getFilesDir();

        record(folder);
        File output = new File(folder, "device_output_100.nmea");
        String sentences = "";
        for (int i = 0; i < 50 && !sentences.contains("$GPGGA"); i++) {
            Thread.sleep(100);
            sentences = output.exists() ? new String(Files.readAllBytes(output.toPath()), StandardCharsets.US_ASCII) : "";
        }
        assertTrue(sentences, sentences.startsWith("$GPRMC,") && sentences.contains("5130.0000,N,00115.0000,W"));
        assertEquals(BaseConnection.ConnectionState.Connected,
                AppSingleton.getInstance().connectionManager.connections.get(0).getState());
        // NMEA is decoded by a parser of the native engine (DecoderFactory, JniApiB): without the
        // library the factory gives no decoder, and no position comes of the sentences
        assertEquals(null, AppSingleton.getInstance().getDecoderFactory().create(100, 3, new ChunkMap()));
    }
}
