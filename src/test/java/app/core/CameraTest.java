package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valrinia.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;

import app.devices.ActionCamera;

/** The cameras: a Wi-Fi action camera (the stand-in on this machine) and the phone's camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    ActionCamera camera;
    File card;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card");
        camera = new ActionCamera(card, "GP-CAM");
        camera.start();
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    /** The phone is on the camera's Wi-Fi network. */
    static void joinCameraWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Tells the app's Wi-Fi listeners that the camera's network is up. */
    static void wifiUp() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(7);
        shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
    }

    /**
     * Adds the Wi-Fi camera of that model from the settings' camera category (its Wi-Fi, its
     * address this machine) in the phone camera's place, and leaves the list; gives its uid.
     */
    static String configureCamera(int type) throws Exception {
        Activity settings = DeviceScreens.openSettings();
        Activity add = DeviceScreens.openAdd(settings, 3);
        DeviceSettingsPresenter presenter = DeviceScreens.pickModel(add, type);
        DeviceScreens.tap(add.findViewById(R.id.automatic_wifi_checkbox));
        DeviceScreens.type(add, R.id.wifi_ssid_edit, "GP-CAM");
        DeviceScreens.type(add, R.id.password_edit, "secret");
        DeviceScreens.type(add, R.id.ip_address_edit, "127.0.0.1");
        DeviceScreens.tap(add.findViewById(R.id.ok));
        DeviceScreens.returnResult(settings, add);
        DeviceScreens.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        new android.app.Instrumentation().callActivityOnPause(settings);
        return presenter.profile.uid;
    }

    /** Runs the looper until the camera was asked for the path, telling the app its Wi-Fi is up. */
    void awaitRequest(String path) throws Exception {
        for (int i = 0; i < 100 && !camera.requests().toString().contains(path); i++) {
            wifiUp();
            VideoTest.idle();
        }
        VideoTest.idle();
    }

    @Test
    public void downloadsAVideoFromAWifiCameraAndLinksIt() throws Exception {
        // the camera recorded during the session: its card holds the file, the session a record
        // that names the camera and when it started recording
        long start = 1700000000000L;
        File recorded = new File(new File(new File(card, "DCIM"), "100GOPRO"), "GOPR0001.MP4");
        VideoTest.write(recorded, ActionCamera.movie(60000));
        recorded.setLastModified(start + 2000);
        String uid = configureCamera(305);
        joinCameraWifi("GP-CAM");
        VideoTest videos = new VideoTest();
        videos.storage();
        File fragment = new File(videos.session, "sessionfragment.json");
        VideoTest.write(fragment, "{\"version\":1,\"firstTimestamp\":1700000000000,\"videos\":[{\"filename\":\"unresolved_1\","
                + "\"needsResolving\":true,\"cameraUid\":\"" + uid + "\",\"cameraStartTimestamp\":" + start + "}]}");
        Activity screen = videos.openVideos();
        RecyclerView list = screen.findViewById(R.id.list);
        // the session's videos, the phone's storage, the camera
        assertEquals(4, list.getAdapter().getItemCount());
        VideoTest.row(list, 3).findViewById(R.id.overflow_button).performClick();
        VideoTest.menu("Connect camera");
        awaitRequest("gpMediaMetadata");
        // the record is linked to the camera's file of that recording
        String linked = VideoTest.read(fragment);
        assertTrue(linked, linked.contains("\"cameraFolder\":\"100GOPRO\",\"filename\":\"GOPR0001.MP4\",\"needsResolving\":false"));
        assertTrue(VideoTest.text(VideoTest.row(list, 1)).contains("GOPR0001.MP4"));
        // the camera's videos
        VideoTest.row(list, 3).performClick();
        VideoTest.idle();
        assertEquals(5, list.getAdapter().getItemCount());
        VideoTest.row(list, 4);
        VideoTest.idle();
        assertTrue(VideoTest.text(VideoTest.row(list, 4)).contains("GOPR0001.MP4"));
        VideoTest.row(list, 4).findViewById(R.id.overflow_button).performClick();
        VideoTest.menu("Download");
        File downloaded = new File(VideoTest.videoDir(), "GOPR0001.MP4");
        for (int i = 0; i < 50 && !downloaded.exists(); i++) {
            VideoTest.idle();
        }
        assertTrue(camera.requests().contains("/videos/DCIM/100GOPRO/GOPR0001.MP4"));
        assertArrayEquals(Files.readAllBytes(recorded.toPath()), Files.readAllBytes(downloaded.toPath()));
    }

    /** Runs the looper until the condition holds, telling the app its Wi-Fi is up. */
    static void await(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            wifiUp();
            VideoTest.idle();
        }
    }

    @Test
    public void startsAndStopsTheCamerasRecording() throws Exception {
        // the calls that the live screen's camera page makes (RecordingTest taps its buttons), on
        // the app's camera session
        configureCamera(305);
        joinCameraWifi("GP-CAM");
        AppStart.launch();
        LogSessionManager cameras = AppSingleton.getInstance().getLogSessionManager();
        ApiSession session = cameras.getSessions().iterator().next();
        assertTrue(cameras.allEnabledStopped());
        // the page connects the enabled cameras once permissions are there
        cameras.prepareEnabled();
        await(() -> session.isInitialized());
        assertTrue(session.isInitialized());
        assertTrue(camera.isStreaming());
        // Start
        cameras.resetEnabled();
        await(() -> camera.isRecording() && session.isDirty());
        assertTrue(camera.isRecording());
        assertTrue(cameras.anyActive());
        Thread.sleep(1100);
        await(() -> session.getLatitude() >= 1);
        assertTrue(session.getLatitude() >= 1);
        // Stop: the camera writes the file it recorded
        cameras.resumeEnabled();
        await(() -> !camera.isRecording() && !session.isDirty());
        assertFalse(camera.isRecording());
        assertTrue(new File(new File(new File(card, "DCIM"), "100GOPRO"), "GOPR0001.MP4").exists());
    }

    @Test
    public void connectsACameraOnceItAnswers() throws Exception {
        camera.stop();
        configureCamera(305);
        joinCameraWifi("GP-CAM");
        AppStart.launch();
        LogSessionManager cameras = AppSingleton.getInstance().getLogSessionManager();
        ApiSession session = cameras.getSessions().iterator().next();
        cameras.prepareEnabled();
        // the camera does not answer: attempts fail, and the session keeps trying
        for (int i = 0; i < 15; i++) {
            wifiUp();
            VideoTest.idle();
        }
        assertFalse(session.isInitialized());
        assertTrue(session.getCount() == 1 || session.getCount() == 2);
        camera = new ActionCamera(card, "GP-CAM");
        camera.start();
        await(() -> session.isInitialized());
        assertTrue(session.isInitialized());
        assertEquals(6, session.getCount());
    }

    /** A camera's settings whose filter only names what activates it (it blacklists nothing). */
    @Test
    public void readsCameraSettingsWithAFilterThatBlacklistsNothing() {
        assertTrue(RemoteConfig.parse(("{\"filters\":[{\"activated_by\":[{\"setting_id\":2,"
                + "\"setting_value\":9}]}]}").getBytes()) != null);
    }

    /** The live preview's listener hands back each buffer that got no packet, so none run out. */
    @Test
    public void thePreviewListenerKeepsItsBuffersWhileNothingArrives() throws Exception {
        AppStart.launch();
        PacketQueue buffers = new PacketQueue(2, 64);
        UdpListener listener = new UdpListener(AppSingleton.getInstance(), buffers, "localhost", null);
        listener.resume();
        Thread.sleep(2000);
        int kept = buffers.queue.size();
        listener.pause();
        assertTrue(kept >= 1);
    }

    /** The phone's back camera, which the app configures itself as a device. */
    static void configurePhoneCamera() throws Exception {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", back);
    }

    @Test
    public void theCameraChosenOnTheCameraPageShowsItsPreview() throws Exception {
        configurePhoneCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        Activity main = AppStart.launch();
        AppSingleton app = AppSingleton.getInstance();
        // the live screen's camera page (the live screen itself closes without a recording
        // session), with its preview area and a card for the camera
        AspectRatioLayout preview = new AspectRatioLayout(main);
        CameraFragment page = new CameraFragment(new Environment2(app, null, null), null, () -> { }, new ValueHolder(preview));
        app.getLogSessionManager().prepareEnabled();
        VideoTest.idle();
        View texture = preview.getChildAt(0);
        assertEquals(0f, texture.getAlpha(), 0);
        CameraConfigView card = new CameraConfigView(main, page.cameras.get(0));
        card.onClick(card);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(1f, texture.getAlpha(), 0);
        assertTrue(page.cameras.get(0).pendingChange);
    }

    @Test
    public void opensThePhonesCameraOnlyWithItsPermissions() throws Exception {
        configurePhoneCamera();
        AppStart.launch();
        LogSessionManager cameras = AppSingleton.getInstance().getLogSessionManager();
        ApiSession phone = cameras.getSessions().iterator().next();
        assertTrue(phone.isReady() && phone.isEnabled());
        // without the camera and microphone permissions it says so and opens nothing
        assertEquals(7, phone.getCount());
        cameras.prepareEnabled();
        VideoTest.idle();
        assertEquals(7, phone.getCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        cameras.prepareEnabled();
        VideoTest.idle();
        // open, waiting for the preview that the camera page gives it
        assertEquals(2, phone.getCount());
        assertTrue(cameras.anyPending());
        // Start records only once the preview runs
        cameras.resetEnabled();
        assertFalse(phone.isDirty());
        phone.getResults(0);
        assertEquals(0, phone.getCount());
    }
}
