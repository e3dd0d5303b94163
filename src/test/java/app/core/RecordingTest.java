package app.core;

import static app.core.ExportImportTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.devices.ActionCamera;
import app.devices.Dl1Logger;
import app.devices.NmeaGps;
import app.devices.ObdAdapter;

import com.valrinia.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * A session recorded from the main screen's Start button, with the phone's position as
 * its source, round the track of LapTimingTest, and stopped from the live screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingTest.CallersLooperCamera.class,
        RecordingTest.AbortableCaptureSession.class, RecordingTest.RingGeocoder.class})
public class RecordingTest {
    /** The camera as Android gives it: a session's callbacks with no handler come on the caller's looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class CallersLooperCamera extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The phone's geocoder, which knows one address: the one at the drive's place. */
    @Implements(Geocoder.class)
    public static class RingGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(java.util.Locale.US);
            address.setAddressLine(0, "Ring Road 1");
            boolean ring = Math.abs(latitude - 48.1) < 0.01 && Math.abs(longitude - 11.5) < 0.01;
            return ring ? Collections.singletonList(address) : Collections.<Address>emptyList();
        }
    }

    /** A capture session with no captures in flight: aborting them leaves nothing to drop. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class AbortableCaptureSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected void abortCaptures() {
        }
    }

    private final ShadowLocationManager gps = shadowOf((LocationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));

    @Before
    public void storage() throws Exception {
        new LapTimingTest().storage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void disconnect() {
        AppSingleton.getInstance().connectionManager.clearConnections();
    }

    /** The live screen, opened by the main screen's Start button. */
    static Activity start() throws Exception {
        Activity main = AppStart.launch();
        Thread.sleep(510);
        main.findViewById(R.id.main_start_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return AppStart.next(main);
    }

    private double angle = -0.5;
    private long time;

    /**
     * The drive of LapTimingTest, one fix a second, as the phone's location shadow gives it: from
     * where the last drive stopped, a lap at each speed (m/s) and one radian more.
     */
    void drive(double... speeds) throws Exception {
        waitFor(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        time = time == 0 ? System.currentTimeMillis() : time;
        double start = angle;
        double centreLat = 48.1 + LapTimingTest.RADIUS / 111195.0;
        while (angle < start + 2 * Math.PI * speeds.length + 1.0) {
            // the lap's speed from its start/finish line on
            int lap = (int) (Math.floor(angle / (2 * Math.PI)) - Math.ceil(start / (2 * Math.PI)));
            lap = Math.max(0, Math.min(speeds.length - 1, lap));
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(centreLat - LapTimingTest.RADIUS * Math.cos(angle) / 111195.0);
            location.setLongitude(11.5 + LapTimingTest.RADIUS * Math.sin(angle) / (111195.0 * Math.cos(Math.toRadians(48.1))));
            location.setSpeed((float) speeds[lap]);
            location.setBearing((float) Math.toDegrees(Math.atan2(Math.cos(angle), Math.sin(angle))));
            location.setTime(time += 1000);
            gps.simulateLocation(location);
            // a little of the second, for the store's poller and the screens
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            angle += speeds[lap] / LapTimingTest.RADIUS;
        }
    }

    /** The fragment of that class, among the screen's fragments and theirs. */
    static android.app.Fragment find(android.app.FragmentManager manager, Class<?> type) {
        for (android.app.Fragment fragment : manager.getFragments()) {
            android.app.Fragment found = type.isInstance(fragment) ? fragment : find(fragment.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    static RecordingSession recording() {
        return AppSingleton.getInstance().getFileHelper().helper.activeSession;
    }

    @Test
    public void aSessionStartedWithThePhonesGpsIsTimedStoppedAndListedWithItsLaps() throws Exception {
        // a fresh install: no device list yet, the phone's GPS is the one the app configures itself
        PendingRequest phone = AppSingleton.getInstance().model.config.items.get(0);
        assertTrue(phone.type == 100 && phone.isEnabled);
        Activity live = start();
        assertTrue(live instanceof LiveActivity);
        RecordingSession recording = recording();
        File dir = new File(recording.session.directory);
        assertEquals(ExportImportTest.sessionsDir().getAbsolutePath(), dir.getParentFile().getAbsolutePath());
        Environment2 presenter = (Environment2) ((BaseActivity<?>) live).presenter;
        // connected, but no position yet: the status button asks for attention
        assertEquals(false, presenter.isStatusOk());
        drive(25, 28, 24);
        assertEquals(true, presenter.isStatusOk());
        // the first position's address, looked up once the session has a position
        waitFor(() -> "Ring Road 1".equals(recording.session.firstPositionAddress));
        waitFor(() -> recording.state.getLaps(true, false, false).size() == 3);
        List<Lap> laps = recording.state.getLaps(true, false, false);
        assertEquals(2 * Math.PI * LapTimingTest.RADIUS / 28, laps.get(1).getElapsedTime(), 0.5);
        // the toolbar: the time recorded, the drive's 155 s
        waitFor(() -> presenter.getStatusText().equals("0:02:35"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:02:35", ((TextView) live.findViewById(R.id.toolbar).findViewById(R.id.text)).getText().toString());

        live.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(live.isFinishing());
        assertEquals(null, recording());
        assertTrue(AppSingleton.getInstance().connectionManager.connections.isEmpty());
        assertTrue(new File(dir, "session.json").isFile());
        assertEquals(recording.session.directory, AppSingleton.getInstance().getFileHelper().helper.findEntries(false, Long.MAX_VALUE).get(0).info.directory);

        // the session list shows it with its best lap; opened, it has its three laps again
        Activity list = SessionsTest.sessionList().get();
        String row = SessionsTest.rows(list).get(0);
        assertTrue(row, row.contains("Ring, best lap 0:44.9") && row.contains("of 3 laps"));
        assertEquals(3, LapTimingTest.laps(SessionsTest.openRow(list, 0).get()).size());
    }

    /** What the timer page shows, as its gauges read it. */
    static ValueCache timer(Activity live) {
        Environment2 presenter = (Environment2) ((BaseActivity<?>) live).presenter;
        return ((TimerWidgetBase) presenter.widgets.get(Environment2.WidgetType.Timer)).dataSource.processor.getCurrent();
    }

    @Test
    public void lapsAndSplitsAreTimedLiveAndTheTimerPageShowsTheCurrentLastAndBestLapAndTheDifference() throws Exception {
        Activity live = start();
        drive(25, 28, 24);
        RecordingSession recording = recording();
        double circumference = 2 * Math.PI * LapTimingTest.RADIUS;
        // the split 400 m (half a lap) after the start/finish line
        Lap second = recording.state.getLaps(true, false, false).get(1);
        assertEquals(Math.PI * LapTimingTest.RADIUS / 28, second.splits.get(0).offsetX - second.start.offsetX, 0.5);
        ValueCache timer = timer(live);
        // the fourth lap runs; the third was the last, the second the best
        assertEquals(3, timer.getInt(32008));
        assertTrue(timer.getDouble(32007) > 0 && timer.getDouble(32007) < 5);
        assertEquals(2, timer.getInt(32010));
        assertEquals(circumference / 24, timer.getDouble(32009), 0.5);
        assertEquals(1, timer.getInt(32000));
        assertEquals(circumference / 28, timer.getDouble(32001), 0.5);
        assertEquals(circumference / 24 - circumference / 28, timer.getDouble(32012), 0.5);
        // the figures are those of the last fix: its time in the lap, and (at 24 m/s against the
        // best lap's 28) a seventh of that behind the best lap at the same distance
        double atLastFix = (time - recording.current.getStartTime()) / 1000.0 - recording.state.getLapAt(3).start.offsetX;
        waitFor(() -> Math.abs(timer(live).getDouble(32007) - atLastFix) < 0.01);
        assertEquals(atLastFix / 7, timer.getDouble(-2147483626), 0.1);
        // the page shows the five gauges of its layout
        ViewGroup gauges = find(live.getFragmentManager(), LiveGaugeFragment.class).getView().findViewById(R.id.gauge_layout);
        assertEquals(5, gauges.getChildCount());
        for (int i = 0; i < 5; i++) {
            MapDrawerView gauge = gauges.getChildAt(i).findViewById(R.id.drawer);
            assertTrue(gauge.drawer != null && gauge.getWidth() > 0);
        }
    }

    @Test
    public void aLayoutPickedFromTheTimerPagesGridButtonShowsItsGauges() throws Exception {
        Activity live = start();
        View page = find(live.getFragmentManager(), LiveGaugeFragment.class).getView();
        page.findViewById(R.id.select_button).performClick();
        VideoTest.menu("Live timer selection modern with gauges");
        // four timers and the two numeric gauges below them
        ViewGroup gauges = page.findViewById(R.id.gauge_layout);
        assertEquals(6, gauges.getChildCount());
        assertTrue(gauges.getChildAt(5).getHeight() > 0);
    }

    @Test
    public void theStatusButtonOpensAndClosesTheStatusPanelWithARowForEachDeviceOfTheRecording() throws Exception {
        Activity live = start();
        waitFor(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // the phone sees nine satellites and uses seven of them
        GnssStatus.Builder sky = new GnssStatus.Builder();
        for (int svid = 1; svid <= 9; svid++) {
            sky.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 10 * svid, false, false, svid <= 7, false, 0, false, 0);
        }
        gps.simulateGnssStatus(sky.build());
        drive(25);
        live.findViewById(R.id.device_status_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LiveLargeStatusFragment panel = (LiveLargeStatusFragment) live.getFragmentManager().findFragmentById(R.id.status_container);
        RecyclerView rows = panel.getView().findViewById(R.id.list);
        // one row, the phone's GPS, and the footer
        assertEquals(2, rows.getAdapter().getItemCount());
        assertTrue(rows.getChildAt(0) instanceof LiveStatusItemView);
        ObdDeviceStatus row = ((LiveGaugePresenter) panel.presenter).channelViews.get(100).get();
        assertEquals(100, row.connection.builder.spec.type);
        assertEquals(BaseConnection.ConnectionState.Connected, row.connection.getState());
        // its status text counts the satellites used in the fix; its gauges show the sky's satellites
        assertEquals(7, row.dataStore.getValueFor(100));
        boolean satellites = false;
        for (AxisRowLayer gauge : row.sensorGroups.get(0).commands) {
            satellites |= gauge.dataSource.selector.channelId == 30100;
        }
        assertTrue(satellites);
        live.findViewById(R.id.device_status_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, live.getFragmentManager().findFragmentById(R.id.status_container));
    }

    @Test
    public void aWifiObdAdapterAddsItsChannelsToTheRecordedSession() throws Exception {
        // the car's engine speed 1726 rpm and coolant 83 C
        try (ObdAdapter adapter = new ObdAdapter().set(0x0C, 0x1A, 0xF8).set(0x05, 0x7B)) {
            DeviceScreens.addWifiObdAdapter(DeviceScreens.openSettings(), adapter.port());
            AppSingleton.getInstance().settings.setString("otherExpertObdInitializeDelay", "1000");
            Activity live = start();
            RecordingSession recording = recording();
            drive(25);
            DeviceInfo2 rpm = null;
            DeviceInfo2 temperature = null;
            for (DeviceInfo2 channel : ChannelRegistry.createDefaultChannels()) {
                rpm = channel.pid == 0x10C ? channel : rpm;
                temperature = channel.pid == 0x105 ? channel : temperature;
            }
            int engineSpeed = rpm.channelId;
            int coolant = temperature.channelId;
            // the adapter is the second device (ids 200...): its engine speed is kept in the session
            waitFor(() -> recording.current.sampleTable.getBucket(200) != null
                    && !Double.isNaN(recording.current.sampleTable.getBucket(200).getDouble(engineSpeed)));
            assertEquals(1726, recording.current.sampleTable.getBucket(200).getDouble(engineSpeed), 1);
            // (the store takes the queued records every 50 ms; stop drops what is still queued)
            waitFor(() -> recording.current.getStore().getSnapshot().find(200, engineSpeed, engineSpeed) != null
                    && recording.current.getStore().getSnapshot().find(200, coolant, coolant) != null);
            live.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // the session screen's last page is the adapter's: the whole session's row shows the
            // highest, lowest and mean engine speed and coolant temperature
            Activity session = SessionsTest.openRow(SessionsTest.sessionList().get(), 0).get();
            Spinner displayMode = session.findViewById(R.id.display_mode_spinner);
            displayMode.setSelection(displayMode.getCount() - 1);
            SessionsTest.idle();
            List<String> table = LapTimingTest.lapTable(session);
            assertTrue(table.toString(), table.get(2).endsWith("|1726|1726|1726|83|83|83|"));
        }
    }

    @Test
    public void theNmeaReceiverIsThePositionSourceOfARecording() throws Exception {
        try (NmeaGps receiver = new NmeaGps(51.5, -1.25, 60)) {
            DeviceScreens.addWifiLogger(DeviceScreens.openSettings(), receiver.port(), R.id.protocol_nmea);
            Activity live = start();
            RecordingSession recording = recording();
            // two seconds recorded (statistic 2, which TrackSession names distance)
            waitFor(() -> recording.current.getDistance() > 2);
            TrackSession track = recording.current;
            assertEquals(51.5, track.sampleTable.getBucket(track.threshold).getDouble(44) / 6e6, 1e-3);
            assertEquals(-1.25, track.sampleTable.getBucket(track.threshold).getDouble(45) / 6e6, 1e-6);
            live.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(new File(recording.session.directory, "session.json").isFile());
            // 60 knots north, about 30 m a second (statistic 3, the distance)
            assertTrue(recording.finishedTracks.get(0).getAverageSpeed() > 20);
        }
    }

    @Test
    public void theDl1LoggerIsThePositionSourceOfARecording() throws Exception {
        // 5 m every tenth of a second northwards
        try (Dl1Logger logger = new Dl1Logger(51.5, -1.25, 5)) {
            DeviceScreens.addWifiLogger(DeviceScreens.openSettings(), logger.port(), R.id.protocol_dl1);
            Activity live = start();
            RecordingSession recording = recording();
            waitFor(() -> recording.current.getDistance() > 2);
            TrackSession track = recording.current;
            assertEquals(-1.25, track.sampleTable.getBucket(track.threshold).getDouble(45) / 6e6, 1e-6);
            assertTrue(track.sampleTable.getBucket(track.threshold).getDouble(44) / 6e6 > 51.5);
            live.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // 50 m a second: the distance (statistic 3) over the time (statistic 2, which TrackSession names distance)
            TrackSession finished = recording.finishedTracks.get(0);
            assertEquals(50, finished.getAverageSpeed() / finished.getDistance(), 5);
        }
    }

    /**
     * Adds the Bluetooth LE GPS receiver of that model from the settings as the position source
     * (the user agrees to turn the phone's GPS off), starts a recording and lets the receiver in.
     */
    static DeviceLoggerTest.Peripheral recordFrom(int model, DeviceLoggerTest.Peripheral receiver) throws Exception {
        Activity settings = DeviceScreens.openSettings();
        Activity add = DeviceScreens.openAdd(settings, 1);
        DeviceScreens.pickModel(add, model);
        receiver.advertise();
        DeviceScreens.tap(DeviceScreens.row(add, 0));
        DeviceScreens.returnResult(settings, add);
        DeviceScreens.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        start();
        receiver.connect();
        return receiver;
    }

    /** A lap of the ring at 25 m/s, from the first fix to the start/finish line and round again. */
    static void assertOneLap(RecordingSession recording) throws Exception {
        waitFor(() -> recording.state.getLaps(true, false, false).size() == 1);
        assertEquals(2 * Math.PI * LapTimingTest.RADIUS / 25, recording.state.getLaps(true, false, false).get(0).getElapsedTime(), 0.5);
        TrackSession track = recording.current;
        assertEquals(LapTimingTest.onRing(-0.5 + 58 * 25 / LapTimingTest.RADIUS)[0], track.sampleTable.getBucket(track.threshold).getDouble(44) / 6e6, 1e-5);
    }

    @Test
    public void theBluetoothLeGpsReceiverIsThePositionSourceOfARecording() throws Exception {
        DeviceLoggerTest.Peripheral receiver = recordFrom(114, new DeviceLoggerTest.Peripheral("GPS-25 42",
                "0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb"));
        // its packed fixes round the ring at 25 m/s, one a second from 17 May 2024 13:00:00 UTC
        for (int second = 0; second <= 58; second++) {
            double[] at = LapTimingTest.onRing(-0.5 + second * 25 / LapTimingTest.RADIUS);
            java.nio.ByteBuffer fix = java.nio.ByteBuffer.allocate(20).put(new byte[] {(byte) (6 | 5 << 5), 12 << 1,
                    (byte) (17 | 5 << 5), 1, (byte) second, 0, (byte) (9 | 9 << 4), 1});
            receiver.send(fix.putInt((int) Math.round(at[0] * 1e7)).putInt((int) Math.round(at[1] * 1e7)).putInt(0).array());
        }
        assertOneLap(recording());
    }

    @Test
    public void theBluetoothLeNmeaReceiverIsThePositionSourceOfARecording() throws Exception {
        // model 113 names no service: any device of its name is taken
        DeviceLoggerTest.Peripheral receiver = recordFrom(113, new DeviceLoggerTest.Peripheral("GNSS 113",
                "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb"));
        // the same drive in its sentences, 20 bytes a notification
        byte[] sentences = LapTimingTest.drive(25).getBytes("US-ASCII");
        for (int at = 0; at < sentences.length; at += 20) {
            receiver.send(java.util.Arrays.copyOfRange(sentences, at, Math.min(at + 20, sentences.length)));
        }
        assertOneLap(recording());
    }

    /** The live screen's camera page. */
    static View cameraPage(Activity live) {
        for (android.app.Fragment fragment : live.getFragmentManager().getFragments()) {
            if (fragment instanceof LiveCameraFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no camera page");
    }

    @Test
    public void theLiveCameraPageStartsAndStopsAWifiCameraDuringARecordingWhoseVideoJoinsTheSession() throws Exception {
        ActionCamera camera = new ActionCamera(new File(RuntimeEnvironment.getApplication().getCacheDir(), "card"), "GP-CAM");
        camera.start();
        try {
            CameraTest.configureCamera(305);
            CameraTest.joinCameraWifi("GP-CAM");
            Activity live = start();
            ViewPager pages = live.findViewById(R.id.live_viewpager);
            pages.setCurrentItem(3);
            shadowOf(Looper.getMainLooper()).idle();
            View page = cameraPage(live);
            waitFor(() -> { CameraTest.wifiUp(); return page.findViewById(R.id.start_button).isEnabled(); });
            page.findViewById(R.id.start_button).performClick();
            waitFor(camera::isRecording);
            drive(25);
            page.findViewById(R.id.stop_button).performClick();
            waitFor(() -> !camera.isRecording());
            assertTrue(new File(new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "card"), "DCIM/100GOPRO"), "GOPR0001.MP4").exists());
            // stopping the session closes the camera, whose report joins the session, the file not yet named
            RecordingSession recording = recording();
            live.onBackPressed();
            waitFor(live::isFinishing);
            ProgramItem video = recording.finishedTracks.get(0).session.videos.get(0);
            assertTrue(video.filename, video.needsResolving && video.filename.startsWith("unresolved_"));
            // the session's video screen asks the camera for its files, and the video gets its name
            Activity list = SessionsTest.sessionList().get();
            Activity screen = SessionsTest.openRow(list, 0).get();
            Thread.sleep(510);
            screen.findViewById(R.id.videos_circle).performClick();
            VideoTest.idle();
            Activity videos = AppStart.next(screen);
            VideoTest.idle();
            // its last row: the camera's storage
            RecyclerView rows = videos.findViewById(R.id.list);
            VideoTest.row(rows, rows.getAdapter().getItemCount() - 1).findViewById(R.id.overflow_button).performClick();
            VideoTest.menu("Connect camera");
            File fragment = new File(recording.session.directory, "sessionfragment.json");
            waitFor(() -> {
                try {
                    return VideoTest.read(fragment).contains("\"cameraFolder\":\"100GOPRO\",\"filename\":\"GOPR0001.MP4\"");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            camera.stop();
        }
    }

    @Test
    public void theLiveCameraPageRecordsWithThePhonesCameraAsTheScreenIsTurned() throws Exception {
        CameraTest.configurePhoneCamera();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, 2, 2, 2, 8000000, 30, 1280, 720, 3, 128000, 48000, 2));
        // the app finds the phone's camera when it starts (here after the storage, which the test made first)
        AppSingleton.getInstance().getLogSessionManager().start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the phone held across: the back camera's picture (sensor at 90 degrees) stands upright
        shadowOf(((android.view.WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Activity live = start();
        ViewPager pages = live.findViewById(R.id.live_viewpager);
        pages.setCurrentItem(3);
        ApiSession phone = AppSingleton.getInstance().getLogSessionManager().getSessions().iterator().next();
        waitFor(() -> phone.getCount() == 2);
        // Robolectric draws no TextureView: the test gives the page's preview its surface
        View page = cameraPage(live);
        TextureView preview = (TextureView) ((ViewGroup) page.findViewById(R.id.camera_preview_container)).getChildAt(0);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1280, 720);
        waitFor(() -> phone.getCount() == 6);
        page.findViewById(R.id.start_button).performClick();
        waitFor(phone::isDirty);
        drive(25);
        page.findViewById(R.id.stop_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Session2 session = recording().current.session;
        ProgramItem video = session.videosByName.values().iterator().next();
        assertTrue(video.filename.startsWith("RC_") && video.isLinked);
        // the segment joins the session, stamped on the position source's clock
        double at = video.getElapsedSeconds();
        assertTrue(at > 0 && at <= (time - recording().current.getStartTime()) / 1000.0);
    }

    @Test
    public void aSplitAddedFromTheTrackWidgetDuringARecordingIsTimed() throws Exception {
        Activity live = start();
        drive(25);
        RecordingSession recording = recording();
        assertEquals("Ring", recording.selector.trapLine.mName);
        ViewPager pages = live.findViewById(R.id.live_viewpager);
        pages.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // the position page follows the car: its marker is the current track's last position
        RouteMapController map = (RouteMapController) ((MapTypeSettings) find(live.getFragmentManager(), MapTypeSettings.class)).presenter;
        assertTrue(map.route == recording.current && map.refreshQueued);
        ValueCache car = map.route.sampleTable.getBucket(map.route.threshold);
        double lastLat = 48.1 + LapTimingTest.RADIUS * (1 - Math.cos(angle - 25 / LapTimingTest.RADIUS)) / 111195.0;
        assertEquals(lastLat, car.getDouble(44) / 6e6, 1e-5);
        Thread.sleep(510);
        live.findViewById(R.id.add_trap_button).performClick();
        Activity traps = AppStart.next(live);
        assertTrue(traps instanceof TrackWidgetTrapsActivity);
        // the picker's five line types; a split here, half a radian after the start/finish line
        traps.findViewById(R.id.live_traps_split_button).performClick();
        assertTrue(traps.isFinishing());
        assertEquals(3, recording.selector.trapLine.traps.size());
        drive(25);
        // the first lap is timed again with its new split, 100 m (4 s) after the start
        waitFor(() -> recording.state.getLaps(true, false, false).get(0).splits.size() == 2);
        Lap first = recording.state.getLaps(true, false, false).get(0);
        assertEquals(4.0, first.splits.get(0).offsetX - first.start.offsetX, 1.0);
        assertEquals(2 * Math.PI * LapTimingTest.RADIUS / 25, recording.state.getLaps(true, false, false).get(1).getElapsedTime(), 0.5);
    }
}
