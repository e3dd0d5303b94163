package app.core;

import android.content.res.Resources;

import com.valrinia.pro.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Presenter of the expert settings screen (SettingsActivity2), opened from the last row of the
 * settings list. Its rows read and write the app's expert settings (map mode, OBD timing and
 * protocol, camera compatibility, debug output and the storage folder for raw video); the
 * options menu resets them to their defaults.
 */
public final class SettingsPresenter extends ItemListAdapter {
    private static final int MAP = 0, OBD = 1, CAMERA = 2, STORAGE = 3, DEBUG = 4;

    /** The keys that the rows show, which the reset action sets back. */
    private static final String[] KEYS = {
            "otherExpertMapMode", "otherExpertObdInitializeDelay", "otherExpertObdRequestDelay",
            "otherExpertObdDefaultProtocol", "otherExpertObdSlowRequests", "otherExpertObdIgnoreCapabilities",
            "otherExpertObdIgnoreNoData", "otherExpertObdUnrestrictedCustomPids",
            "otherExpertCameraCompatibilityMode1", "otherExpertCameraCompatibilityMode2",
            "otherExpertCameraCompatibilityMode3", "otherExpertCustomStorageRawVideo",
            "otherExpertSaveDeviceOutput", "otherExpertSaveDebugLogs", "otherExpertForceSecureBluetoothSocket",
    };

    /** Opens the folder chooser for a string setting; the screen implements it. */
    public final Listener editor;
    private final Resources resources;

    public SettingsPresenter(AppContext appContext, ViewTag screen, Listener listener) {
        super(appContext, screen, listener);
        this.editor = listener;
        this.resources = screen.activity.getResources();
    }

    /**
     * The arguments that open this screen.
     */
    public static KeyValueStore buildDialog(AppContext appContext) {
        return appContext.createEmptyBundleHolder();
    }

    public final AppContext getAppContext() {
        return this.appContext;
    }

    /**
     * The rows are built again on each resume, so a folder chosen meanwhile shows.
     */
    @Override
    public final void resume() {
        buildItems();
        this.editor.onItemsChanged();
    }

    private void buildItems() {
        final AppSettings settings = this.appContext.settings;
        items.clear();
        items.add(new TitledEntry(text(R.string.settings_other_expert_map), MAP));
        items.add(new ChoiceItem(new SessionStore(settings, "otherExpertMapMode"), text(R.string.settings_other_expert_map_mode), null,
                Arrays.asList(AppSettings.MapMode.Automatic.toString(), AppSettings.MapMode.GoogleV2.toString(), AppSettings.MapMode.Simple.toString()),
                Arrays.asList(text(R.string.settings_other_expert_map_mode_automatic), text(R.string.settings_other_expert_map_mode_google_v2), text(R.string.settings_other_expert_map_mode_simple)),
                MAP, 0));

        items.add(new TitledEntry(text(R.string.settings_other_expert_obd), OBD));
        items.add(new ChoiceItem(new SessionStore(settings, "otherExpertObdInitializeDelay"), text(R.string.settings_other_expert_obd_initialize_delay_summary), null,
                Arrays.asList("1000", "2000", "3000", "5000", "10000"), delayLabels(1000, 2000, 3000, 5000, 10000), OBD, 0));
        items.add(new ChoiceItem(new SessionStore(settings, "otherExpertObdRequestDelay"), text(R.string.settings_other_expert_obd_request_delay_summary), null,
                Arrays.asList("0", "10", "20", "30", "50", "75", "100"), delayLabels(0, 10, 20, 30, 50, 75, 100), OBD, 1));
        items.add(new ChoiceItem(new SessionStore(settings, "otherExpertObdDefaultProtocol"), text(R.string.settings_other_expert_obd_protocol_summary), null,
                Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"),
                Arrays.asList(text(R.string.settings_other_expert_obd_protocol_0), text(R.string.settings_other_expert_obd_protocol_1), text(R.string.settings_other_expert_obd_protocol_2),
                        text(R.string.settings_other_expert_obd_protocol_3), text(R.string.settings_other_expert_obd_protocol_4), text(R.string.settings_other_expert_obd_protocol_5),
                        text(R.string.settings_other_expert_obd_protocol_6), text(R.string.settings_other_expert_obd_protocol_7), text(R.string.settings_other_expert_obd_protocol_8),
                        text(R.string.settings_other_expert_obd_protocol_9)),
                OBD, 2));
        items.add(new CheckboxSetting(new SessionStore(settings, "otherExpertObdSlowRequests"), text(R.string.settings_other_expert_obd_slow_requests), null, OBD, 3));
        items.add(new CheckboxSetting(new SessionStore(settings, "otherExpertObdIgnoreCapabilities"), text(R.string.settings_other_expert_obd_ignore_capabilities), null, OBD, 4));
        items.add(new CheckboxSetting(new SessionStore(settings, "otherExpertObdIgnoreNoData"), text(R.string.settings_other_expert_obd_ignore_no_data), null, OBD, 5));
        items.add(new CheckboxSetting(new SessionStore(settings, "otherExpertObdUnrestrictedCustomPids"), text(R.string.settings_other_expert_obd_unrestricted_custom_pids), null, OBD, 6));

        items.add(new TitledEntry(text(R.string.settings_other_expert_camera), CAMERA));
        final List<String> modes = Arrays.asList(AppSettings.ToggleMode.Automatic.toString(), AppSettings.ToggleMode.Disabled.toString(), AppSettings.ToggleMode.Enabled.toString());
        final List<String> modeLabels = Arrays.asList(text(R.string.settings_other_expert_camera_compatibility_mode_automatic),
                text(R.string.settings_other_expert_camera_compatibility_mode_disabled), text(R.string.settings_other_expert_camera_compatibility_mode_enabled));
        items.add(new ChoiceItem(new SessionStore(settings, "otherExpertCameraCompatibilityMode1"), text(R.string.settings_other_expert_camera_compatibility_mode_1), null, modes, modeLabels, CAMERA, 0));
        items.add(new ChoiceItem(new SessionStore(settings, "otherExpertCameraCompatibilityMode2"), text(R.string.settings_other_expert_camera_compatibility_mode_2), null, modes, modeLabels, CAMERA, 1));
        items.add(new ChoiceItem(new SessionStore(settings, "otherExpertCameraCompatibilityMode3"), text(R.string.settings_other_expert_camera_compatibility_mode_3), null, modes, modeLabels, CAMERA, 2));

        items.add(new TitledEntry(text(R.string.settings_other_expert_storage), STORAGE));
        items.add(new StringPreference(this, "otherExpertCustomStorageRawVideo", text(R.string.settings_other_expert_custom_storage_raw_video), 0));

        items.add(new TitledEntry(text(R.string.settings_other_expert_debug), DEBUG));
        items.add(new CheckboxSetting(new SessionStore(settings, "otherExpertSaveDeviceOutput"), text(R.string.settings_other_expert_save_device_output), null, DEBUG, 0));
        items.add(new CheckboxSetting(new SessionStore(settings, "otherExpertSaveDebugLogs"), text(R.string.settings_other_expert_save_debug_logs), null, DEBUG, 1));
        items.add(new CheckboxSetting(new SessionStore(settings, "otherExpertForceSecureBluetoothSocket"), text(R.string.settings_other_expert_force_secure_bluetooth_socket), null, DEBUG, 2));
        Collections.sort(items);
    }

    private String text(int id) {
        return this.resources.getString(id);
    }

    /** Delays in milliseconds, listed as seconds: 2000 shows as "2.00 s". */
    private static List<String> delayLabels(int... delays) {
        final String[] labels = new String[delays.length];
        for (int i = 0; i < delays.length; i++) {
            labels[i] = String.format("%.2f s", delays[i] / 1000.f);
        }
        return Arrays.asList(labels);
    }

    /**
     * The menu action that sets every setting of this screen back to its default (a menu entry,
     * which the options menu runs when it is chosen).
     */
    public final Action2 newResetAction() {
        final SettingsPresenter presenter = this;
        return new CheckableItem2() {
            @Override
            public final void execute(Object arg) {
                for (String key : KEYS) {
                    presenter.appContext.settings.resetToDefault(key);
                }
                presenter.buildItems();
                presenter.editor.onItemsChanged();
            }
        };
    }

    public interface Listener extends ItemListAdapter.ItemListener {
        /**
         * Lets the user choose a folder (selectFile false) or a file for the string setting key,
         * starting at currentPath, else at rootPath; the choice is stored under key.
         */
        void editText(String key, String rootPath, String currentPath, boolean selectFile);
    }
}
