package app.core;

import static app.core.DeviceScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.devices.ObdAdapter;

import com.android.internal.view.menu.MenuBuilder;
import com.valrinia.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Editing a vehicle profile: its information entries and its channels, a
 * custom channel made in the channel editor, read live from the vehicle's adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceVehicleTest {
    private ObdAdapter adapter;

    @After
    public void closeConnections() throws Exception {
        AppSingleton.getInstance().connectionManager.clearConnections();
        if (adapter != null) {
            adapter.close();
        }
    }

    /** Types into an editable text field of the channel editor: its edit button, then the text. */
    private static void edit(Activity editor, int id, String text) {
        View field = editor.findViewById(id);
        tap(field.findViewById(R.id.edit_button));
        ((EditText) field.findViewById(R.id.edit)).setText(text);
        tap(field.findViewById(R.id.accept_button));
    }

    @Test
    public void aNewProfileKeepsItsEditedInformationAndIsListedInTheSettings() throws Exception {
        Activity settings = openSettings();
        Activity vehicle = launch(settings, position(presenter(settings), ClientOperation.class, 0));
        VehicleScreen screen = presenter(vehicle);
        assertTrue(screen.isLocal);
        // the vehicle kind (information 8) is edited in the information dialog, from its choices
        tap(row(vehicle, position(screen, ChannelEntry.class, 0)).findViewById(R.id.edit_button));
        DialogFragment dialog = (DialogFragment) vehicle.getFragmentManager().findFragmentByTag("fragmentVehicleProfileInfo");
        assertNotNull(dialog);
        Spinner kinds = dialog.getDialog().findViewById(R.id.value_spinner);
        assertFalse("the kind of information is fixed", ((Spinner) dialog.getDialog().findViewById(R.id.type_spinner)).isEnabled());
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.value_edit).getVisibility());
        kinds.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        tap(((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("kart", screen.vehicleProfile.infoById.get(8).mValue);
        // a local profile is stored with every change; the settings list shows it
        ChannelRegistry stored = AppSingleton.getInstance().profileStore.profiles.get(0);
        assertEquals(screen.vehicleProfile.localUuid, stored.localUuid);
        assertEquals("kart", stored.infoById.get(8).mValue);
        ShareTask list = presenter(settings);
        list.buildItems();
        assertEquals(1, countOf(list, VehicleProfileItem.class));
    }

    private static int countOf(ItemListAdapter page, Class<?> type) {
        int count = 0;
        for (ListItem item : page.items) {
            count += type.isInstance(item) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aCustomChannelIsMadeInTheEditorAndReadLiveFromTheAdapter() throws Exception {
        // control module voltage, PID 0142: 31 0B = 12.555 V
        adapter = new ObdAdapter().set(0x42, 0x31, 0x0B);
        Activity settings = openSettings();
        AppSingleton.getInstance().settings.setString("otherExpertObdInitializeDelay", "1000");
        addWifiObdAdapter(settings, adapter.port());
        Activity vehicle = launch(settings, position(presenter(settings), ClientOperation.class, 0));
        VehicleScreen screen = presenter(vehicle);

        Activity editor = launch(vehicle, position(screen, ChannelItem.class, 0));
        assertTrue(editor instanceof ChannelEditorActivity);
        ChannelEditorPresenter channel = presenter(editor);
        edit(editor, R.id.pid_edit, "0142");
        edit(editor, R.id.equation_edit, "bytesToUInt(raw, 0, 2) / 1000");
        edit(editor, R.id.source_data_edit, "31 0B");
        assertTrue(channel.solutionSteps, channel.solutionSteps.endsWith("= 12.5550"));
        // a wrong equation is shown and keeps the channel from being saved
        edit(editor, R.id.equation_edit, "bytesToUInt(raw, 0, 2) / ");
        assertNotNull(channel.solutionError);
        assertFalse(channel.new SaveMenuHandler().isEnabled());
        edit(editor, R.id.equation_edit, "bytesToUInt(raw, 0, 2) / 1000");
        ((Spinner) editor.findViewById(R.id.channel_base_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, editor.findViewById(R.id.channel_error_text).getVisibility());
        assertTrue(channel.new SaveMenuHandler().isEnabled());
        android.view.Menu menu = AppStart.optionsMenu(editor);
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        assertTrue(editor.isFinishing());
        shadowOf(vehicle).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        ChannelItem2 custom = null;
        for (ListItem item : screen.items) {
            if (item instanceof ChannelItem2 && ((ChannelItem2) item).channel.pid == 0x142) {
                custom = (ChannelItem2) item;
            }
        }
        assertNotNull(custom);
        assertEquals(1, AppSingleton.getInstance().profileStore.profiles.get(0).getChannels(5, false).size());

        tap(row(vehicle, position(screen, ConnectionStatusItem.class, 0)).findViewById(R.id.enabled_checkbox));
        for (int i = 0; i < 100 && custom.subtitle == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("a live value", custom.subtitle);
        assertTrue(adapter.commands().contains("0142"));
    }
}
