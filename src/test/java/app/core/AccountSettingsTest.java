package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valrinia.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;

/** The settings list and the expert settings, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static ViewGroup segments(Activity screen, String key) {
        return AccountScreens.settingRow(screen, key).findViewById(R.id.segmented_control);
    }

    @Test
    public void unitsChosenInTheSettingsAreKeptAndShownWithTheValues() throws Exception {
        // a stored session of 16.09344 km, which the session list shows
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(new File(context.getExternalFilesDir(null), "sessions"), "a");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "session.json"))) {
            w.write("{\"version\":1,\"title\":\"Mugello\",\"firstTimestamp\":1600000000000,\"lengthDistance\":16093440,\"lengthTime\":600000}");
        }
        AccountScreens.mountStorage();
        Activity main = AppStart.launch();
        Activity settings = AccountScreens.openMenu(main, "Settings");
        assertTrue(settings instanceof ChannelPickerActivity);

        ViewGroup units = segments(settings, "generalUnits");
        assertEquals(2, units.getChildCount());
        units.getChildAt(1).performClick();
        assertEquals("english", prefs("settings").getString("generalUnits", null));
        // a general switch (the example tracks, which the track list then leaves out)
        AccountScreens.settingRow(settings, "generalShowExample").findViewById(R.id.enabled_checkbox).performClick();
        assertFalse(prefs("settings").getBoolean("generalShowExample", true));
        settings.finish();

        Activity list = AccountScreens.open(main, main.findViewById(R.id.main_session_list_button));
        AccountScreens.waitFor(() -> AppStart.describe(list.getWindow().getDecorView()).contains("Mugello"));
        assertTrue(AppStart.describe(list.getWindow().getDecorView()).contains("10.000"));

        // the next start reads the choice back and the list shows it chosen
        AppSingleton.initialize(context);
        assertEquals("10.000", AppSingleton.getInstance().getLocaleFormatter().formatValue(16093.44, 2, false));
        Activity again = AccountScreens.openMenu(AppStart.launch(), "Settings");
        assertEquals(1, ((SegmentedControl) segments(again, "generalUnits")).selectedIndex);
    }

    @Test
    public void temperatureAndPressureFollowTheirOwnChoicesAndAnUnknownUnitReadsAsMetric() throws Exception {
        prefs("settings").edit().putString("generalUnits", "furlongs").commit();
        AppSingleton.initialize(RuntimeEnvironment.getApplication());
        LocaleFormatter formatter = AppSingleton.getInstance().getLocaleFormatter();
        assertEquals("16.093", formatter.formatValue(16093.44, 2, false));
        assertEquals("100", formatter.formatSignedValue(100, 7).trim());
        assertEquals("2.5", formatter.formatSignedValue(250, 10).trim());

        Activity settings = AccountScreens.openMenu(AppStart.launch(), "Settings");
        segments(settings, "generalUnitsTemperature").getChildAt(1).performClick();
        segments(settings, "generalUnitsPressure").getChildAt(1).performClick();
        assertEquals("212", formatter.formatSignedValue(100, 7).trim());
        assertEquals("36.3", formatter.formatSignedValue(250, 10).trim());
        // distances keep the general units
        assertEquals("16.093", formatter.formatValue(16093.44, 2, false));
        segments(settings, "generalUnitsPressure").getChildAt(2).performClick();
        assertEquals("250.0", formatter.formatSignedValue(250, 10).trim());
    }

    @Test
    public void expertSettingsAreChangedKeptUsedAndResetToDefaults() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "raw");
        folder.mkdirs();
        Activity settings = AccountScreens.openMenu(AppStart.launch(), "Settings");
        Activity expert = AccountScreens.open(settings, AccountScreens.row(settings, item -> item instanceof ChildCallbackAdapter));
        assertTrue(expert instanceof SettingsActivity2);

        CompoundButton logs = AccountScreens.settingRow(expert, "otherExpertSaveDebugLogs").findViewById(R.id.enabled_checkbox);
        logs.performClick();
        assertTrue(prefs("settings").getBoolean("otherExpertSaveDebugLogs", false));

        // the raw-video folder, chosen in the folder list from the file system's root
        View folderRow = AccountScreens.row(expert, item -> item instanceof StringPreference);
        Activity chooser = AccountScreens.open(expert, folderRow.findViewById(R.id.launch_button));
        ListView files = chooser.findViewById(R.id.list);
        for (Path step : folder.toPath()) {
            int position = 0;
            while (!((File) files.getAdapter().getItem(position)).getName().equals(step.toString())) {
                position++;
            }
            files.performItemClick(null, position, position);
        }
        chooser.findViewById(R.id.ok).performClick();
        assertEquals(folder.getAbsolutePath(), prefs("settings").getString("otherExpertCustomStorageRawVideo", null));
        assertTrue(AppSingleton.getInstance().listStorageDirs().stream().anyMatch(store -> folder.equals(store.getSourceFile())));

        // back on the expert settings, the row shows the folder
        new Instrumentation().callActivityOnPause(expert);
        new Instrumentation().callActivityOnResume(expert);
        folderRow = AccountScreens.row(expert, item -> item instanceof StringPreference);
        assertEquals(folder.getAbsolutePath(), ((TextView) folderRow.findViewById(R.id.description_text)).getText().toString());

        AccountScreens.openMenu(expert, "Reset to defaults");
        assertFalse(prefs("settings").getBoolean("otherExpertSaveDebugLogs", true));
        assertEquals("", prefs("settings").getString("otherExpertCustomStorageRawVideo", null));
        assertFalse(((CompoundButton) AccountScreens.settingRow(expert, "otherExpertSaveDebugLogs").findViewById(R.id.enabled_checkbox)).isChecked());
    }
}
