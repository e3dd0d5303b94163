package app.core;

import static app.core.DeviceScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valrinia.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Adding a device from the settings list and the rules of that screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddTest {

    private static List<PendingRequest> devices(Activity settings) {
        List<PendingRequest> found = new ArrayList<>();
        for (ListItem item : DeviceScreens.<ShareTask>presenter(settings).items) {
            // the devices added here, not the phone's own (its GPS, camera and sensors)
            if (item instanceof ItemPreference && !((ItemPreference) item).item.model.isHidden) {
                found.add(((ItemPreference) item).item);
            }
        }
        return found;
    }

    @Test
    public void aWifiAdapterIsAddedByAddressAndPortAndStaysInTheDeviceList() throws Exception {
        Activity settings = openSettings();
        Activity add = openAdd(settings, 2);
        DeviceSettingsPresenter presenter = pickModel(add, 204);
        assertEquals(DeviceSettingsPresenter.Step.Properties, presenter.step);
        assertEquals(View.VISIBLE, add.findViewById(R.id.ip_address_edit).getVisibility());
        assertEquals(View.VISIBLE, add.findViewById(R.id.port_edit).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.protocol_dl1).getVisibility());
        type(add, R.id.ip_address_edit, "127.0.0.1");
        assertFalse("no port yet", add.findViewById(R.id.ok).isEnabled());
        type(add, R.id.port_edit, "35000");
        assertTrue(add.findViewById(R.id.ok).isEnabled());
        tap(add.findViewById(R.id.ok));
        assertTrue(add.isFinishing());
        returnResult(settings, add);

        List<PendingRequest> listed = devices(settings);
        assertEquals(1, listed.size());
        PendingRequest device = listed.get(0);
        assertEquals(204, device.type);
        assertEquals("127.0.0.1", device.ipAddress);
        assertEquals(35000, device.portNumber);
        assertTrue(device.isEnabled && device.isValid());

        // leaving the list saves it; the list opened again reads it back
        new android.app.Instrumentation().callActivityOnPause(settings);
        Activity again = openSettings();
        PendingRequest kept = devices(again).get(0);
        assertEquals(device.uid, kept.uid);
        assertEquals(35000, kept.portNumber);
    }

    @Test
    public void aBluetoothSearchFindsPairedAndNearbyDevicesOfTheModel() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("OBDLink MX 7");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(other).setName("Headset");
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(paired, other)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Activity settings = openSettings();
        Activity add = openAdd(settings, 2);
        DeviceSettingsPresenter presenter = pickModel(add, 201);
        assertEquals(DeviceSettingsPresenter.Step.Devices, presenter.step);
        assertEquals(1, presenter.devices.size());
        // a device that the search finds nearby joins the list; one of another model does not
        BluetoothDevice nearby = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(nearby).setName("OBDLink LX 2");
        for (BluetoothDevice found : new BluetoothDevice[] {nearby, other}) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, presenter.devices.size());
        assertEquals(View.VISIBLE, add.findViewById(R.id.list).getVisibility());

        tap(row(add, 1));
        assertTrue(add.isFinishing());
        returnResult(settings, add);
        PendingRequest device = devices(settings).get(0);
        assertEquals(201, device.type);
        assertEquals("OBDLink LX 2", device.name);
        assertEquals("00:11:22:33:44:66", device.deviceAddress);
        assertTrue(device.isValid());
    }

    @Test
    public void aDataLoggerIsAddedWithItsConnectionTypeAndProtocols() throws Exception {
        Activity settings = openSettings();
        Activity add = openAdd(settings, 4);
        DeviceSettingsPresenter presenter = pickModel(add, 404);
        assertEquals(DeviceSettingsPresenter.Step.ConnectionTypes, presenter.step);
        // the Bluetooth kinds are offered only where the phone has the feature (read from the
        // hidden lookup, which is absent: BluetoothFacade's "feature absent")
        assertEquals(java.util.Arrays.asList(3, 4), presenter.connectionTypeCodes);
        tap(row(add, presenter.connectionTypeCodes.indexOf(3)));
        assertEquals(DeviceSettingsPresenter.Step.Properties, presenter.step);
        assertEquals(View.VISIBLE, add.findViewById(R.id.protocol_dl1).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.protocol_can_bus).getVisibility());
        type(add, R.id.ip_address_edit, "127.0.0.1");
        type(add, R.id.port_edit, "2000");
        assertFalse("no protocol", add.findViewById(R.id.ok).isEnabled());
        tap(add.findViewById(R.id.protocol_dl1));
        tap(add.findViewById(R.id.protocol_nmea));
        assertFalse("DL1 goes with no other protocol", add.findViewById(R.id.ok).isEnabled());
        tap(add.findViewById(R.id.protocol_nmea));
        // joining the logger's own Wi-Fi needs its name and password
        tap(add.findViewById(R.id.automatic_wifi_checkbox));
        assertEquals(View.VISIBLE, add.findViewById(R.id.wifi_ssid_layout).getVisibility());
        assertFalse(add.findViewById(R.id.ok).isEnabled());
        type(add, R.id.wifi_ssid_edit, "LOGGER");
        type(add, R.id.password_edit, "secret12");
        assertTrue(add.findViewById(R.id.ok).isEnabled());
        tap(add.findViewById(R.id.ok));
        returnResult(settings, add);

        PendingRequest device = devices(settings).get(0);
        assertEquals(404, device.type);
        assertEquals(3, device.connectionType);
        assertEquals(Collections.singleton(3), device.protocolTypes);
        assertEquals("LOGGER", device.wifiName);
        assertEquals(2000, device.portNumber);
        assertTrue(device.isValid());
    }

    @Test
    public void withBluetoothOffTheSearchAsksToTurnItOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity settings = openSettings();
        Activity add = openAdd(settings, 2);
        DeviceSettingsPresenter presenter = pickModel(add, 201);
        assertTrue(presenter.isBluetoothDisabled());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(add).getNextStartedActivity().getAction());
        assertEquals(View.GONE, add.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void cancelLeavesTheDeviceListAsItWas() throws Exception {
        Activity settings = openSettings();
        Activity add = openAdd(settings, 2);
        pickModel(add, 204);
        type(add, R.id.ip_address_edit, "127.0.0.1");
        tap(add.findViewById(R.id.cancel));
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertTrue(devices(settings).isEmpty());
    }

    @Test
    public void aSecondVehicleAdapterIsEnabledOnlyWhenTheFirstIsTurnedOff() throws Exception {
        Activity settings = openSettings();
        addWifiObdAdapter(settings, 35000);
        addWifiObdAdapter(settings, 35001);
        List<PendingRequest> listed = devices(settings);
        assertEquals(2, listed.size());
        // the second asks whether the first one is to be turned off
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        PendingRequest first = listed.get(0).portNumber == 35000 ? listed.get(0) : listed.get(1);
        PendingRequest second = first == listed.get(0) ? listed.get(1) : listed.get(0);
        assertTrue(first.isEnabled);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isEnabled);
        assertTrue(second.isEnabled);
    }
}
