package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.MenuBuilder;
import com.valrinia.app.ui.sessionlist.SessionListActivity;
import com.valrinia.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The session list, the session screen and the lap picker, from the main screen, on
 * session directories written here. Laps come only from the native session store, which is absent,
 * so the sessions have none.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    static final String MONZA = "\"trackId\":7,\"trackLocalUuid\":\"u7\"";

    /** Mounts the storage (Robolectric starts with it removed) with one track, Monza (id 7). */
    @Before
    public void storage() throws IOException {
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        write(new File(files, "json"), "tracks.json", "{\"trapLines\":[{\"id\":7,\"localUuid\":\"u7\",\"name\":\"Monza\"}]}");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppSingleton.getInstance().checkStorage();
    }

    static File write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, name))) {
            out.write(text);
        }
        return dir;
    }

    /** A session directory with its session.json; firstTimestamp is the date it shows. */
    static File session(String name, String json) throws IOException {
        return write(new File(AppSingleton.getInstance().getFileHelper().helper.rootDir, name), "session.json",
                "{\"version\":1," + json + "}");
    }

    /** Runs the main looper until the worker's loads have come back. */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the screen that {@code from} asked for, keeping its controller for the lifecycle. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> open(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** The session list as the main screen's button opens it. */
    static ActivityController<Activity> sessionList() throws Exception {
        Activity main = AppStart.launch();
        Thread.sleep(510);
        main.findViewById(R.id.main_session_list_button).performClick();
        return open(main);
    }

    /** Taps a row of the session list and opens the session screen it asks for. */
    static ActivityController<Activity> openRow(Activity list, int row) throws Exception {
        Thread.sleep(510); // the navigator ignores a second launch within half a second
        ListView view = list.findViewById(R.id.session_list);
        view.performItemClick(view.getChildAt(row), row, row);
        return open(list);
    }

    static List<String> rows(Activity list) {
        ListView view = list.findViewById(R.id.session_list);
        view.measure(0, 0);
        view.layout(0, 0, 1000, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add(AppStart.describe(view.getChildAt(i)).replaceAll("\\s*\\w+: ", "|").trim());
        }
        return rows;
    }

    static SessionPresenter presenter(Activity screen) {
        return (SessionPresenter) ((SessionActivity2) screen).presenter;
    }

    static void runMenu(Activity screen, String title) {
        Menu menu = AppStart.optionsMenu(screen);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    static void edit(Activity screen, int id, String text) {
        View field = screen.findViewById(id);
        field.findViewById(R.id.edit_button).performClick();
        ((EditText) field.findViewById(R.id.edit)).setText(text);
        field.findViewById(R.id.accept_button).performClick();
    }

    @Test
    public void upOnTheSessionListGoesBackToTheMainScreen() throws Exception {
        Activity list = sessionList().get();
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertTrue(list.isFinishing());
        assertEquals(com.valrinia.app.ui.MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theListShowsSessionsNewestFirstWithTrackDateAndBestLapAndOpensOne() throws Exception {
        File old = session("old", MONZA + ",\"title\":\"Morning\",\"firstTimestamp\":1600000000000,\"bestLaptime\":72500,\"lapCount\":5");
        session("new", "\"title\":\"Evening\",\"description\":\"wet\",\"firstTimestamp\":1699963200000");
        // no title: the track names it; no best lap: the track alone; no first timestamp: its creation date
        session("untitled", MONZA + ",\"description\":\"\",\"timeCreated\":1500033600000");
        Activity list = sessionList().get();
        assertEquals(List.of("|Evening|11/14/23|wet|0.000  (0 )|0", "|Morning|9/13/20|Monza, best lap 1:12.50 of 5 laps|0.000  (0 )|0",
                "|Monza|7/14/17|Monza|0.000  (0 )|0"), rows(list));
        Activity screen = openRow(list, 1).get();
        assertTrue(screen instanceof SessionActivity2);
        assertEquals(old.getAbsolutePath() + File.separator, presenter(screen).session.session.directory);
        assertTrue(AppStart.describe(screen.getWindow().getDecorView()).contains("Morning"));
    }

    @Test
    public void aSessionThatWasDeletedOnDiskLeavesTheListOnRefresh() throws Exception {
        File gone = session("gone", "\"title\":\"Gone\",\"firstTimestamp\":1699963200000");
        session("kept", "\"title\":\"Kept\",\"firstTimestamp\":1600000000000");
        Activity list = sessionList().get();
        assertEquals(2, rows(list).size());
        FileUtils2.delete(gone, true, true);
        shadowOf(list).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(List.of("|Kept|9/13/20|0.000  (0 )|0"), rows(list));
    }

    @Test
    public void titleAndNotesEditsAreKeptAfterTheScreenIsClosedAndOpenedAgain() throws Exception {
        File dir = session("s", MONZA + ",\"title\":\"Old title\",\"timeCreated\":1600000000000");
        ActivityController<Activity> list = sessionList();
        ActivityController<Activity> screen = openRow(list.get(), 0);
        edit(screen.get(), R.id.title, "Race 1");
        edit(screen.get(), R.id.description, "Dry, new tyres");
        screen.pause().stop().destroy();
        Session3 stored = Session3.load(AppSingleton.getInstance().getFileHelper(), dir, false);
        assertEquals("Race 1", stored.title);
        assertEquals("Dry, new tyres", stored.description);
        list.pause().resume();
        idle();
        assertTrue(rows(list.get()).get(0).startsWith("|Race 1|"));
        String shown = AppStart.describe(openRow(list.get(), 0).get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Race 1") && shown.contains("Dry, new tyres"));
    }

    @Test
    public void deleteAsksThenRemovesTheSessionFromTheListAndTheDisk() throws Exception {
        File dir = session("doomed", "\"title\":\"Doomed\",\"firstTimestamp\":1699963200000");
        write(dir, "sessionfragment.json", "{}");
        session("other", "\"title\":\"Other\",\"firstTimestamp\":1600000000000");
        ActivityController<Activity> list = sessionList();
        Activity screen = openRow(list.get(), 0).get();
        runMenu(screen, "Delete");
        assertTrue(dir.exists()); // not before the answer
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(dir.exists());
        assertTrue(screen.isFinishing());
        list.pause().resume();
        idle();
        assertEquals(List.of("|Other|9/13/20|0.000  (0 )|0"), rows(list.get()));
    }

    @Test
    public void theDisplayChoicesOfTheLapTableAreKeptForTheNextSessionShown() throws Exception {
        session("a", "\"title\":\"A\",\"firstTimestamp\":1699963200000");
        session("b", "\"title\":\"B\",\"firstTimestamp\":1600000000000");
        ActivityController<Activity> list = sessionList();
        ActivityController<Activity> screen = openRow(list.get(), 0);
        LapTimesTable table = presenter(screen.get()).lapView;
        // summary, sectors and splits; no channel pages: the devices' channels come from the store
        assertEquals(3, ((Spinner) screen.get().findViewById(R.id.display_mode_spinner)).getCount());
        assertEquals("summary", table.currentPage.toString());
        // the fragment's row stands in the table; its laps would come from the native store
        assertEquals(1, table.rows.size());
        assertTrue(table.rows.get(0) instanceof TrackSession);
        new SessionSelectorModel(presenter(screen.get())).select(1);
        assertEquals("sectors", table.currentPage.toString());
        screen.get().findViewById(R.id.grow_button).performClick();
        assertEquals(1.1f, table.scale, 1e-6);
        // relative times and invalid laps from the overflow menu
        for (int entry : new int[] {2, 1}) {
            screen.get().findViewById(R.id.overflow_button).performClick();
            Menu overflow = ShadowPopupMenu.getLatestPopupMenu().getMenu();
            ((MenuBuilder) overflow).performItemAction(overflow.getItem(entry), 0);
            idle();
        }
        assertTrue(presenter(screen.get()).relativeTimes);
        screen.pause().stop().destroy();
        SessionPresenter next = presenter(openRow(list.get(), 1).get());
        assertEquals("sectors", next.lapView.currentPage.toString());
        assertEquals(1.1f, next.lapView.scale, 1e-6);
        assertTrue(next.relativeTimes);
        assertEquals(Boolean.TRUE, AppSingleton.getInstance().settings.values.get("isInvalidLapsVisible"));
    }

    @Test
    public void theLapPickerListsTheSessionsOfTheSameTrackAndOpensOne() throws Exception {
        session("here", MONZA + ",\"title\":\"Here\",\"firstTimestamp\":1699963200000");
        session("there", MONZA + ",\"title\":\"There\",\"firstTimestamp\":1600000000000,\"bestLaptime\":90000,\"lapCount\":3");
        session("elsewhere", "\"title\":\"Elsewhere\",\"firstTimestamp\":1650000000000");
        Activity screen = openRow(sessionList().get(), 0).get();
        screen.findViewById(R.id.overflow_button).performClick();
        Menu overflow = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals("Add reference lap", overflow.getItem(0).getTitle().toString());
        ((MenuBuilder) overflow).performItemAction(overflow.getItem(0), 0);
        idle();
        ActivityController<Activity> picker = open(screen);
        assertTrue(picker.get() instanceof SelectLapActivity);
        PlaybackController controller = (PlaybackController) ((SelectLapActivity) picker.get()).presenter;
        RecyclerView list = picker.get().findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // the sessions of Monza, newest first
        assertEquals(2, controller.items.size());
        assertEquals("There", ((TextView) list.getChildAt(1).findViewById(R.id.title_text)).getText().toString());
        list.getChildAt(1).performClick();
        idle();
        assertEquals("There", ((TextView) picker.get().findViewById(R.id.title_text)).getText().toString());
        assertTrue(controller.track.session.directory.endsWith("there" + File.separator));
        // its laps would be listed now; the native store that finds them is absent
        assertEquals(0, controller.items.size());
        assertEquals(View.VISIBLE, picker.get().findViewById(R.id.select_session_button).getVisibility());
    }

    @Test
    public void theSessionScreenOpensAnalysisVideosExportAndTheTrackEditor() throws Exception {
        session("s", MONZA + ",\"title\":\"S\",\"firstTimestamp\":1699963200000");
        Activity screen = openRow(sessionList().get(), 0).get();
        assertEquals(AnalysisActivity.class.getName(), tap(screen, R.id.route_circle));
        assertEquals(SessionVideoActivity.class.getName(), tap(screen, R.id.videos_circle));
        assertEquals(TrackEditorActivity.class.getName(), tap(screen, R.id.track_circle));
        Thread.sleep(510);
        runMenu(screen, "Export");
        assertEquals(ExportConfigActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static String tap(Activity screen, int id) throws InterruptedException {
        Thread.sleep(510);
        screen.findViewById(id).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void aSessionIsWrittenOnlyOnceItsDataHasLoaded() throws Exception {
        File dir = session("s", "\"title\":\"T\",\"firstTimestamp\":1699963200000");
        SessionManager manager = AppSingleton.getInstance().getFileHelper().helper;
        RecordingSession session = manager.openSession(dir.getAbsolutePath());
        // loading: the update goes out to the worker, and a save meanwhile writes nothing
        assertTrue(session.started);
        session.session.title = "changed";
        session.session.dirty = true;
        session.save();
        assertEquals("T", Session3.load(manager.context, dir, false).title);
        idle();
        assertFalse(session.started);
        session.save();
        assertEquals("changed", Session3.load(manager.context, dir, false).title);
        // the same directory gives the same session; one that does not exist gives none
        assertTrue(session == manager.openSession(dir.getAbsolutePath() + File.separator));
        assertNull(manager.openSession(new File(dir.getParentFile(), "missing").getAbsolutePath()));
    }

    @Test
    public void writableSessionsComeFirstThenTheNewestThenThoseWithoutADate() throws Exception {
        session("created", "\"title\":\"Created\",\"timeCreated\":1650000000000");
        session("first", MONZA + ",\"title\":\"First\",\"firstTimestamp\":1699963200000,\"timeCreated\":1000");
        Activity list = sessionList().get();
        SessionManager manager = AppSingleton.getInstance().getFileHelper().helper;
        // an example (read-only) session and one without a date, as the manager may hold them
        manager.entries.add(new SessionManager.CacheEntry(Session3.load(manager.context, new File(manager.rootDir, "x"), true), true));
        File none = session("none", "\"title\":\"None\"");
        manager.entries.add(new SessionManager.CacheEntry(Session3.load(manager.context, none, false), true));
        List<String> order = new ArrayList<>();
        for (SessionManager.CacheEntry entry : manager.findEntries(true, Long.MAX_VALUE)) {
            order.add(String.valueOf(entry.info.title));
        }
        assertEquals(List.of("First", "Created", "None", "null"), order);
        assertEquals(3, manager.findEntries(false, Long.MAX_VALUE).size());
        assertEquals(1, manager.findEntries(true, 7).size());
        // the list keeps showing what it held when it loaded
        assertEquals(2, rows(list).size());
    }
}
