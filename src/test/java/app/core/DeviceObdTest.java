package app.core;

import static app.core.DeviceScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.devices.ObdAdapter;

import com.valrinia.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An OBD-II adapter: the vehicle screen connects to it, the app initialises
 * it, probes the supported PIDs and reads channel values; then the rules of the command ring.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceObdTest {
    private ObdAdapter adapter;

    @After
    public void closeConnections() throws Exception {
        AppSingleton.getInstance().connectionManager.clearConnections();
        if (adapter != null) {
            adapter.close();
        }
    }

    private static ChannelItem2 channel(VehicleScreen screen, int pid) {
        for (ListItem item : screen.items) {
            if (item instanceof ChannelItem2 && ((ChannelItem2) item).channel.pid == pid) {
                return (ChannelItem2) item;
            }
        }
        throw new AssertionError("no channel " + Integer.toHexString(pid));
    }

    @Test
    public void theVehicleScreenReadsLiveValuesFromAWifiAdapter() throws Exception {
        // a car with engine speed 3000 rpm (2E E0), speed 80 km/h (50), throttle 40 % (66),
        // coolant 83 C (7B), fuel level (2F) in the second PID range
        adapter = new ObdAdapter().set(0x0C, 0x2E, 0xE0).set(0x0D, 0x50).set(0x11, 0x66).set(0x05, 0x7B).set(0x2F, 0x80);
        Activity settings = openSettings();
        AppSingleton.getInstance().settings.setString("otherExpertObdInitializeDelay", "1000");
        addWifiObdAdapter(settings, adapter.port());
        Activity vehicle = launch(settings, position(presenter(settings), ClientOperation.class, 0));
        VehicleScreen screen = presenter(vehicle);
        tap(row(vehicle, position(screen, CheckableItem3.class, 0)).findViewById(R.id.enabled_checkbox));
        tap(row(vehicle, position(screen, ConnectionStatusItem.class, 0)).findViewById(R.id.enabled_checkbox));
        assertNotNull(AppSingleton.getInstance().session.channel);

        ChannelItem2 rpm = channel(screen, 0x10C);
        ChannelItem2 speed = channel(screen, 0x10D);
        ChannelItem2 throttle = channel(screen, 0x111);
        ChannelItem2 coolant = channel(screen, 0x105);
        for (int i = 0; i < 100 && (rpm.subtitle == null || speed.subtitle == null || throttle.subtitle == null
                || coolant.subtitle == null); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // each row shows its channel's equation worked out on the adapter's reply, in its unit
        assertEquals("3000", rpm.subtitle.trim());
        assertEquals("80.0", speed.subtitle.trim());
        assertEquals("40", throttle.subtitle.trim());
        assertEquals("83", coolant.subtitle.trim());
        List<String> sent = adapter.commands();
        // (the screen restarts the adapter once it has asked for its channels: ATZ may come twice)
        int start = sent.indexOf("ATE0") - 1;
        assertEquals(Arrays.asList("ATZ", "ATE0", "ATL0", "ATSP0", "ATH0", "0100", "0120"), sent.subList(start, start + 7));
        // the masks say that nothing lies beyond 0x40: that range is not asked
        assertTrue(sent.toString(), !sent.contains("0140"));

        // unticking the device closes its connection
        tap(row(vehicle, position(screen, ConnectionStatusItem.class, 0)).findViewById(R.id.enabled_checkbox));
        assertTrue(AppSingleton.getInstance().connectionManager.connections.isEmpty());
    }

    /** The ring of commands of one OBD-II adapter, driven the way a connection drives it. */
    private static final class Ring implements SelectionListener {
        final ObdInitChain chain;
        final ChunkBuffer in = new ChunkBuffer(1024);
        final ChunkBuffer out = new ChunkBuffer(1024);
        final Set<Integer> supported = new HashSet<>();
        final List<RecordBuffer> records = new ArrayList<>();

        Ring() {
            PendingRequest device = PendingRequest.create(204, true);
            device.ipAddress = "127.0.0.1";
            ExpertCommandBuilder builder = ExpertCommandBuilder.buildFromSpecs(AppSingleton.getInstance(),
                    Arrays.asList(device), false).get(0);
            chain = new ObdInitChain(AppSingleton.getInstance().getFileHelper(), 100, builder.commands.get(0).payload);
            chain.listener = this;
        }

        /** Hands the adapter's reply over and gives what the app sends next. */
        String answer(String reply) {
            byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
            in.reset();
            in.append(bytes, 0, bytes.length);
            chain.decode(in, out);
            return out.mLength == 0 ? "" : new String(out.data, out.offset, out.mLength, StandardCharsets.US_ASCII).trim();
        }

        @Override
        public void onSelectionChanged(int type, Set<Integer> pids) {
            supported.addAll(pids);
        }

        @Override
        public void onResult(RecordBuffer record) {
            records.add(record);
        }

        @Override
        public void onFailure(MessageEvent event) {
        }
    }

    private static Ring initialised() {
        Ring ring = new Ring();
        assertEquals("ATZ", ring.answer(""));
        assertEquals("ATE0", ring.answer("ELM327 v1.5\r\r>"));
        assertEquals("ATL0", ring.answer("ATE0\rOK\r\r>"));
        assertEquals("ATSP0", ring.answer("OK\r\r>"));
        assertEquals("ATH0", ring.answer("OK\r\r>"));
        return ring;
    }

    @Test
    public void theSupportedPidsAreReadFromTheMasksAndReported() {
        Ring ring = initialised();
        assertEquals("0100", ring.answer("OK\r\r>"));
        // 0C, 0D and 20 (the next range has some), then 2F in the next range
        assertEquals("0120", ring.answer("SEARCHING...\r41 00 00 18 00 01\r\r>"));
        assertEquals("0100", ring.answer("41 20 00 02 00 00\r\r>"));
        assertEquals(new HashSet<>(Arrays.asList(0x10C, 0x10D, 0x120, 0x12F)), ring.supported);
    }

    @Test
    public void aCommandThatTheAdapterRefusesStartsTheRingAgain() {
        Ring ring = new Ring();
        ring.answer("");
        assertEquals("ATE0", ring.answer("ELM327 v1.5\r\r>"));
        assertEquals("ATZ", ring.answer("?\r\r>"));
    }

    @Test
    public void aPolledChannelGivesTheReplyBytesOrNoDataAndTwentyMissesOfARecordingStartTheRingAgain() {
        DeviceInfo2 rpm = null;
        for (DeviceInfo2 channel : ChannelRegistry.createDefaultChannels()) {
            rpm = channel.pid == 0x10C ? channel : rpm;
        }
        // a row of the vehicle screen (category 0) gets each reply, NO DATA too, and is asked again
        Ring ring = initialised();
        ring.answer("OK\r\r>");
        ring.chain.onItemSelected(rpm, 0);
        assertEquals("010C", ring.answer("41 00 00 10 00 00\r\r>"));
        assertEquals("010C", ring.answer("41 0C 1A F8\r\r>"));
        for (int i = 0; i < 20; i++) {
            assertTrue(ring.answer("NO DATA\r\r>").startsWith("010C"));
        }
        RecordBuffer last = ring.records.get(20);
        assertTrue(new String(last.bytes, 0, last.size, StandardCharsets.US_ASCII).endsWith("NO DATA"));
        // a recording's channel (category 2): twenty misses start the ring again
        ring = initialised();
        ring.answer("OK\r\r>");
        ring.chain.onItemSelected(rpm, 2);
        assertEquals("010C", ring.answer("41 00 00 10 00 00\r\r>"));
        String reply = "";
        for (int i = 0; i < 20; i++) {
            reply = ring.answer("NO DATA\r\r>");
        }
        assertEquals("ATZ", reply);
    }
}
