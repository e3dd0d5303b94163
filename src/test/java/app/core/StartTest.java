package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.valrinia.app.ui.MainActivity;
import com.valrinia.app.ui.importing.ImportActivity;
import com.valrinia.app.ui.sessionlist.SessionListActivity;
import com.valrinia.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theAppStartsOnItsMainScreen() throws Exception {
        Activity activity = AppStart.launch();
        assertTrue(activity instanceof MainActivity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_layout).getVisibility());
        // the version comes from the app's hidden text table, which is absent: its own "unknown"
        assertEquals("unknown", ((TextView) activity.findViewById(R.id.main_version)).getText().toString());
        String screen = AppStart.describe(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Start") && screen.contains("Sessions") && screen.contains("Tracks"));
        Menu menu = AppStart.optionsMenu(activity);
        assertEquals("Settings About Import Backup", titles(menu));
    }

    @Test
    public void eachMainButtonAndMenuEntryOpensItsScreen() throws Exception {
        Activity activity = AppStart.launch();
        assertEquals(SessionListActivity.class.getName(), tap(activity, R.id.main_session_list_button));
        assertEquals(TrackListActivity.class.getName(), tap(activity, R.id.main_track_list_button));
        assertEquals(LiveActivity.class.getName(), tap(activity, R.id.main_start_button));
        Menu menu = AppStart.optionsMenu(activity);
        String[] screens = {ChannelPickerActivity.class.getName(), AboutActivity.class.getName(),
                ImportActivity.class.getName(), BackupActivity.class.getName()};
        for (int i = 0; i < menu.size(); i++) {
            // the navigator ignores a second launch within half a second of real time
            Thread.sleep(510);
            ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            assertEquals(screens[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static String tap(Activity activity, int id) throws InterruptedException {
        Thread.sleep(510);
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String titles(Menu menu) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            out.append(i == 0 ? "" : " ").append(menu.getItem(i).getTitle());
        }
        return out.toString();
    }
}
