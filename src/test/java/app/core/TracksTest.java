package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ActionMenuItemView;
import com.android.internal.view.menu.MenuBuilder;
import com.valrinia.pro.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.server.ReplacementServer;

/**
 * The track screens from the main screen: the track list's three tabs, the track editor, submitting
 * a track to the online library (the replacement server on this machine) and the example tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private ReplacementServer server;
    private String defaultServer;

    /** The replacement server, the storage that keeps tracks.json, and the location permission. */
    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer();
        server.start(0);
        defaultServer = RemoteApi.serverUrl;
        RemoteApi.serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
        new File(app.getExternalFilesDir(null), "sessions").mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
        RemoteApi.serverUrl = defaultServer;
    }

    /** The user's tracks as the app keeps them, read when the storage is found. */
    private void keptTracks(String json) throws Exception {
        File dir = new File(app.getExternalFilesDir(null), "json");
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "tracks.json"))) {
            out.write(json);
        }
    }

    private File tracksFile() {
        return new File(new File(app.getExternalFilesDir(null), "json"), "tracks.json");
    }

    /** The account that the login screen keeps once it has logged in (registered on the server). */
    private void signIn() throws Exception {
        AppSingleton appContext = AppSingleton.getInstance();
        boolean[] registered = {false};
        appContext.getDataRegistry().register("Ann", "ann@example.org", "secret", AccountSettings.AuthMethod.EmailPassword)
                .subscribe((answer, error) -> registered[0] = error == null);
        await(() -> registered[0]);
        AccountSettings account = appContext.getAccountSettings();
        account.loggedIn = true;
        account.email = "ann@example.org";
        account.password = "secret";
        account.authMethod = AccountSettings.AuthMethod.EmailPassword;
    }

    /** The main screen, after the storage was found, and its track list button. */
    private Activity trackList() throws Exception {
        AppSingleton.getInstance().checkStorage();
        Activity main = AppStart.launch();
        Thread.sleep(510);
        main.findViewById(R.id.main_track_list_button).performClick();
        idle();
        Activity list = AppStart.next(main);
        assertTrue(list instanceof TrackListActivity);
        return list;
    }

    /** Like AppStart.next, keeping the screen's controller, so that leaving it runs its lifecycle. */
    private static ActivityController<? extends Activity> open(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the server answers (5 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void simulateLocation(LocationManager manager, String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** Taps the options menu entry with that title; fails when it is not shown or not enabled. */
    private static void menu(Activity activity, int title) throws Exception {
        Menu menu = AppStart.optionsMenu(activity);
        MenuItem item = item(menu, activity.getString(title));
        assertTrue(item.getTitle() + " enabled", item.isVisible() && item.isEnabled());
        Thread.sleep(510);
        ((MenuBuilder) menu).performItemAction(item, 0);
        idle();
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The options menu's visible entries, "-" marking a disabled one. */
    private static String shownMenu(Activity activity) {
        Menu menu = AppStart.optionsMenu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add((menu.getItem(i).isEnabled() ? "" : "-") + menu.getItem(i).getTitle());
            }
        }
        return String.join(", ", titles);
    }

    /** Taps an entry of the action bar's action mode (the trap editor's tools). */
    private static void tool(Activity activity, int title) {
        ActionMenuItemView view = find(activity.getWindow().getDecorView(), ActionMenuItemView.class,
                v -> v.getItemData().getTitle().toString().equals(activity.getString(title)));
        assertNotNull(activity.getString(title), view);
        view.performClick();
        idle();
    }

    /** The back key, as the window hands it on (it first closes an action mode). */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
    }

    /** A finger put down on a seek bar at that fraction of its track. */
    private static void slide(SeekBar bar, float fraction) {
        idle();
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idle();
    }

    /** A finger dragged across the view. */
    private static void drag(View view, float dx, float dy) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    interface Match<T> {
        boolean test(T view);
    }

    private static <T extends View> T find(View view, Class<T> type, Match<T> match) {
        if (type.isInstance(view) && view.isShown() && match.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list of the track list's tab at that position, after the user swiped to it. */
    private static RecyclerView tab(Activity list, int position) throws Exception {
        ViewPager pager = list.findViewById(R.id.track_list_viewpager);
        pager.setCurrentItem(position);
        idle();
        View page = list.getFragmentManager().findFragmentByTag("live:page:" + R.id.track_list_viewpager + ":" + position).getView();
        return page.findViewById(R.id.list);
    }

    /** The names shown in a track list, a group row as "[name count]". */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.track_list_item_name);
            rows.add(name != null ? name.getText().toString()
                    : "[" + ((TextView) row.findViewById(R.id.track_list_tagitem_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.track_list_tagitem_count)).getText() + "]");
        }
        return rows;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.track_list_item_name);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    private static TrapEditorPresenter editorOf(Activity editor) {
        return (TrapEditorPresenter) ((TrackEditorActivity) editor).presenter;
    }

    /** A line of a track as the app writes it: degrees times 6E06, bearing and width in thousandths. */
    private static String trap(String name, int type, double latitude, double longitude) {
        return "{\"name\":\"" + name + "\",\"type\":" + type + ",\"centerLatitude\":" + Math.round(latitude * 6E06)
                + ",\"centerLongitude\":" + Math.round(longitude * 6E06) + ",\"bearing\":90000,\"width\":30000}";
    }

    /** "Home" near 48.1 N 11.5 E, made on the phone (local id), with a start/finish and a split line. */
    private static final String HOME = "{\"id\":-1,\"localUuid\":\"u1\",\"name\":\"Home\",\"modifiedTime\":1700000000000,\"traps\":["
            + trap("Start/finish", 3, 48.1, 11.5) + "," + trap("Split", 4, 48.101, 11.502) + "]}";

    @Test
    public void upOnTheTrackListGoesBackToTheMainScreen() throws Exception {
        Activity list = trackList();
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertTrue(list.isFinishing());
        assertEquals(com.valrinia.app.ui.MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theListShowsMyTracksTheTracksNearbyAndTheLibraryByTagAndOpensOneInTheEditor() throws Exception {
        keptTracks("{\"trapLines\":[" + HOME + "]}");
        server.addTag(5, "Germany");
        server.addTrack(new JSONObject("{\"name\":\"Ring\",\"reviewStatus\":2,\"isTrapsLocked\":true,\"tags\":[{\"id\":5}],\"traps\":["
                + trap("Start/finish", 3, 50.33, 6.94) + "]}"));
        server.addTrack(new JSONObject("{\"name\":\"Kart\",\"reviewStatus\":1,\"traps\":[" + trap("Start/finish", 3, 48.11, 11.51) + "]}"));
        signIn();
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Activity list = trackList();

        assertEquals(Arrays.asList("Home", "Example circuit", "Example sprint"), rows(tab(list, 0)));

        // the phone's position (the network's fix) gives the library's tracks within reach
        RecyclerView nearby = tab(list, 2);
        simulateLocation(locations, LocationManager.NETWORK_PROVIDER, 48.1, 11.5);
        await(() -> rows(nearby).size() == 1);
        assertEquals(Arrays.asList("Kart"), rows(nearby));

        // the library: a group per tag, and the untagged tracks in a group by review status (its
        // label comes from the app's text table, which is absent)
        RecyclerView library = tab(list, 1);
        await(() -> rows(library).size() == 2);
        assertEquals(Arrays.asList("[Germany 1]", "[ 1]"), rows(library));
        // opening and closing a group tells the list which rows came and went
        List<String> changes = new ArrayList<>();
        library.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { changes.add("+" + start + "," + count); }
            @Override public void onItemRangeRemoved(int start, int count) { changes.add("-" + start + "," + count); }
        });
        library.getChildAt(0).performClick();
        idle();
        assertEquals(Arrays.asList("[Germany 1]", "Ring", "[ 1]"), rows(library));
        library.getChildAt(2).performClick();
        library.getChildAt(0).performClick();
        idle();
        assertEquals(Arrays.asList("[Germany 1]", "[ 1]", "Kart"), rows(library));
        assertEquals(Arrays.asList("+1,1", "+3,1", "-1,1"), changes);
        library.getChildAt(0).performClick();
        idle();

        Thread.sleep(510);
        row(library, "Ring").performClick();
        idle();
        Activity editor = AppStart.next(list);
        assertTrue(editor instanceof TrackEditorActivity);
        await(() -> editorOf(editor).track != null);
        assertEquals("Ring", ((TextView) editor.findViewById(R.id.track_info_name)).getText().toString());
        assertEquals(1, editorOf(editor).track.traps.size());
        // a library track is not edited on the phone; it can be downloaded into my tracks
        assertEquals("Navigate, Download, Share", shownMenu(editor));
        long id = editorOf(editor).track.id;
        menu(editor, R.string.menu_download);
        await(() -> AppSingleton.getInstance().getFileHelper().listeners.trapLines.byId.containsKey(id));
        assertEquals("Copy track, Navigate, Share, Delete", shownMenu(editor));
    }

    @Test
    public void aNewTrackGetsItsLinesOnTheMapIsRenamedLockedAndKept() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity list = trackList();
        menu(list, R.string.menu_new_track);
        ActivityController<? extends Activity> screen = open(list);
        Activity editor = screen.get();
        TrapEditorPresenter presenter = editorOf(editor);
        assertEquals("Track 1", ((TextView) editor.findViewById(R.id.track_info_name)).getText().toString());
        // the map of a new track follows the phone
        simulateLocation(locations, LocationManager.GPS_PROVIDER, 48.1, 11.5);
        View map = find(editor.getWindow().getDecorView(), MapView.class, v -> true);
        MapDelegate camera = presenter.mapController.mapView.getRenderer();

        // a line is added under the map's centre, a split line until its type is picked
        menu(editor, R.string.menu_add_trap);
        back(editor);
        assertEquals(1, presenter.track.traps.size());
        Trap line = presenter.track.traps.get(0);
        assertEquals(4, line.type);
        assertEquals(48.1 * 6E06, line.centerLatitude, 1.0);
        // named with the app's text for a trap (text 16 of table 10, which the hidden table leaves
        // empty); a name that the line holds already gets a counter
        assertEquals("", line.mName);

        // its type, name, bearing and width are set and it is moved
        editor.findViewById(R.id.trap_info_edit_button).performClick();
        idle();
        ((Spinner) editor.findViewById(R.id.track_trap_editor_type_spinner)).setSelection(3);
        idle();
        ((EditText) editor.findViewById(R.id.track_trap_editor_name_edit)).setText("Start/finish");
        tool(editor, R.string.menu_rotate_trap);
        SeekBar rotation = editor.findViewById(R.id.track_trap_editor_rotate_seekbar);
        slide(rotation, 0.25f);
        tool(editor, R.string.menu_width_trap);
        SeekBar width = editor.findViewById(R.id.track_trap_editor_width_seekbar);
        slide(width, 0.75f);
        tool(editor, R.string.menu_move_trap);
        drag(map, 100, 50);
        back(editor);
        assertEquals(TrapEditorPresenter.EditorState.ViewingTrap, presenter.state);
        assertEquals(3, line.type);
        assertEquals("Start/finish", line.mName);
        // a quarter of the bearing slider (0 to 359 degrees), three quarters of the widths (20 to 500 m)
        assertEquals(0.25 * 359000, line.bearing, 1000);
        assertEquals(250000, line.width);
        assertEquals(camera.getLatitude(), line.centerLatitude, 1E-3);
        assertEquals(camera.getLongitude(), line.centerLongitude, 1E-3);
        assertTrue(Math.abs(line.centerLatitude - 48.1 * 6E06) > 100);

        // a second line is added and deleted, a third kept
        menu(editor, R.string.menu_add_trap);
        back(editor);
        assertEquals(2, presenter.track.traps.size());
        editor.findViewById(R.id.trap_info_delete_button).performClick();
        confirm();
        assertEquals(Arrays.asList(line), presenter.track.traps);
        menu(editor, R.string.menu_add_trap);
        back(editor);

        // the track is renamed and locked
        editor.findViewById(R.id.track_info_edit_button).performClick();
        idle();
        ((EditText) editor.findViewById(R.id.track_editor_info_name_edit)).setText("Home circuit");
        back(editor);
        assertEquals("Home circuit", ((TextView) editor.findViewById(R.id.track_info_name)).getText().toString());
        menu(editor, R.string.menu_unlocked_track);
        assertTrue(shownMenu(editor).contains(editor.getString(R.string.menu_locked_track)));

        // leaving the editor keeps it
        back(editor);
        assertTrue(editor.isFinishing());
        screen.pause().stop().destroy();
        JSONObject kept = new JSONObject(new String(Files.readAllBytes(tracksFile().toPath()), StandardCharsets.UTF_8))
                .getJSONArray("trapLines").getJSONObject(0);
        assertEquals("Home circuit", kept.getString("name"));
        assertTrue(kept.getBoolean("isTrapsLocked"));
        JSONArray traps = kept.getJSONArray("traps");
        assertEquals(2, traps.length());
        assertEquals(3, traps.getJSONObject(0).getInt("type"));
        assertEquals(line.bearing, traps.getJSONObject(0).getInt("bearing"));
        assertEquals(line.width, traps.getJSONObject(0).getInt("width"));
        assertEquals(4, traps.getJSONObject(1).getInt("type"));
    }

    @Test
    public void theTrackWidgetsPickerOffersTheFiveLineTypesButAddsNoneWithoutALiveSession() throws Exception {
        Activity main = AppStart.launch();
        // what the live screen's track widget does for its add-line button (AddTrapAction)
        Thread.sleep(510);
        ((BaseActivity) main).session.refresh();
        Activity picker = AppStart.next(main);
        assertTrue(picker instanceof TrackWidgetTrapsActivity);
        int[] buttons = {R.id.live_traps_start_finish_button, R.id.live_traps_start_button,
                R.id.live_traps_standing_start_button, R.id.live_traps_finish_button, R.id.live_traps_split_button};
        for (int id : buttons) {
            View button = picker.findViewById(id);
            assertTrue(button.isShown());
            // lines are added at the live session's position; no live session runs (README)
            assertFalse(button.isEnabled());
            button.performClick();
        }
        assertFalse(picker.isFinishing());
    }

    @Test
    public void aTrackSubmittedToTheLibraryIsFoundThereInReview() throws Exception {
        keptTracks("{\"trapLines\":[" + HOME + "]}");
        signIn();
        Activity list = trackList();
        Thread.sleep(510);
        row(tab(list, 0), "Home").performClick();
        idle();
        Activity editor = AppStart.next(list);
        TrapEditorPresenter presenter = editorOf(editor);
        menu(editor, R.string.menu_submit_track);
        confirm();
        await(() -> !presenter.loading);

        // the library keeps it under its own id, in review; the phone's track takes that id
        assertEquals(1, server.getTracks().size());
        JSONObject submitted = server.getTracks().get(0);
        assertEquals("Home", submitted.getString("name"));
        assertEquals(2, submitted.getJSONArray("traps").length());
        assertEquals(submitted.getLong("id"), presenter.track.id);
        assertFalse(shownMenu(editor).contains(editor.getString(R.string.menu_add_trap)));
        back(editor);

        RecyclerView library = tab(list, 1);
        await(() -> rows(library).size() == 1);
        library.getChildAt(0).performClick();
        idle();
        assertEquals(Arrays.asList("[ 1]", "Home"), rows(library));
    }

    @Test
    public void theExampleTracksAreListedLastOpenReadOnlyAndCanBeHidden() throws Exception {
        keptTracks("{\"trapLines\":[{\"id\":-1,\"name\":\"Zolder\"}]}");
        Activity list = trackList();
        assertEquals(Arrays.asList("Zolder", "Example circuit", "Example sprint"), rows(tab(list, 0)));
        Thread.sleep(510);
        row(tab(list, 0), "Example circuit").performClick();
        idle();
        Activity editor = AppStart.next(list);
        TrapEditorPresenter presenter = editorOf(editor);
        assertTrue(presenter.track.example);
        assertEquals(3, presenter.track.traps.size());
        // never counted as complete; nothing of it is edited, copied or shared
        assertFalse(presenter.track.isComplete());
        assertEquals("Navigate, Download, -Share", shownMenu(editor));

        // the settings' switch for the examples hides them from the list
        AppSingleton.getInstance().settings.setBoolean("generalShowExample", false);
        assertEquals(Arrays.asList("Zolder"), rows(tab(trackList(), 0)));
    }

    @Test
    public void whatTheEditorOffersFollowsTheTrackWhichCanBeCopiedAndDeleted() throws Exception {
        keptTracks("{\"trapLines\":[" + HOME + ",{\"id\":-2,\"name\":\"Draft\",\"traps\":[" + trap("Split", 4, 48.1, 11.5) + "]}]}");
        Activity list = trackList();
        Thread.sleep(510);
        row(tab(list, 0), "Draft").performClick();
        idle();
        Activity draft = AppStart.next(list);
        // without a start and a finish line a track is neither locked nor submitted
        assertEquals("Add trap, -Submit track, Copy track, -Unlocked track, Navigate, Share, Delete", shownMenu(draft));

        Thread.sleep(510);
        row(tab(list, 0), "Home").performClick();
        idle();
        ActivityController<? extends Activity> screen = open(list);
        Activity editor = screen.get();
        TrapEditorPresenter presenter = editorOf(editor);
        // signed out, a complete track is not submitted either
        assertEquals("Add trap, -Submit track, Copy track, Unlocked track, Navigate, Share, Delete", shownMenu(editor));

        FileNameResolver store = AppSingleton.getInstance().getFileHelper().listeners;
        TrapLine home = presenter.track;
        menu(editor, R.string.menu_copy_track);
        confirm();
        // the editor goes on with the copy, a new track of the phone's own
        assertEquals(-3, presenter.track.id);
        assertEquals(2, presenter.track.traps.size());
        assertEquals(3, store.trapLines.byId.size());
        menu(editor, R.string.menu_delete);
        confirm();
        assertTrue(editor.isFinishing());
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList(-1L, -2L), new ArrayList<>(store.trapLines.byId.keySet()));
        assertEquals(home, store.trapLines.byId.get(-1L));
        assertFalse(new String(Files.readAllBytes(tracksFile().toPath()), StandardCharsets.UTF_8).contains("-3"));
    }

    @Test
    public void theTabsTellWhenTheAccountOrThePositionIsMissingOrNoTrackIsNear() throws Exception {
        server.addTrack(new JSONObject("{\"name\":\"Ring\",\"traps\":[" + trap("Start/finish", 3, 50.33, 6.94) + "]}"));
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity list = trackList();
        RecyclerView libraryList = tab(list, 1);
        View libraryPage = (View) libraryList.getParent();
        assertTrue(libraryPage.findViewById(R.id.track_list_library_signin).isShown());
        assertFalse(libraryList.isShown());

        RecyclerView nearby = tab(list, 2);
        View nearbyPage = (View) nearby.getParent();
        assertTrue(nearbyPage.findViewById(R.id.track_list_nearby_no_location).isShown());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        menu(list, R.string.menu_refresh);
        simulateLocation(locations, LocationManager.NETWORK_PROVIDER, 48.1, 11.5);
        await(() -> nearbyPage.findViewById(R.id.track_list_nearby_empty).isShown());
        assertFalse(nearbyPage.findViewById(R.id.track_list_nearby_no_location).isShown());
        assertEquals(0, nearby.getChildCount());
    }

    @Test
    public void whenTheServerCannotBeReachedTheErrorIsShownAndTheTracksStayAsTheyWere() throws Exception {
        keptTracks("{\"trapLines\":[" + HOME + "]}");
        server.addTrack(new JSONObject("{\"name\":\"Ring\",\"traps\":[" + trap("Start/finish", 3, 50.33, 6.94) + "]}"));
        signIn();
        Activity list = trackList();
        RecyclerView library = tab(list, 1);
        await(() -> rows(library).size() == 1);
        library.getChildAt(0).performClick();
        idle();
        server.stop();

        // a library track that cannot be loaded
        Thread.sleep(510);
        row(library, "Ring").performClick();
        idle();
        Activity ring = AppStart.next(list);
        await(() -> !editorOf(ring).loading);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.shownToastCount() == 1);
        assertEquals(null, editorOf(ring).track);
        assertEquals("", shownMenu(ring));

        // a refresh asked for
        menu(list, R.string.menu_refresh);
        // one for the tags, one for the tracks
        await(() -> ShadowToast.shownToastCount() == 3);

        // a submission
        Thread.sleep(510);
        row(tab(list, 0), "Home").performClick();
        idle();
        Activity editor = AppStart.next(list);
        menu(editor, R.string.menu_submit_track);
        confirm();
        await(() -> !editorOf(editor).loading);
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals("Error network", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, editorOf(editor).track.id);
        assertTrue(shownMenu(editor).contains(editor.getString(R.string.menu_submit_track)));
    }

    @Test
    public void theEditorComesBackWhereItWasWhenAndroidMakesItAgain() throws Exception {
        keptTracks("{\"trapLines\":[" + HOME + "]}");
        Activity list = trackList();
        Thread.sleep(510);
        row(tab(list, 0), "Home").performClick();
        idle();
        ActivityController<? extends Activity> screen = open(list);
        // the split line is picked on the map and its editor opened
        editorOf(screen.get()).onNodeSelected(editorOf(screen.get()).track.traps.get(1));
        idle();
        screen.get().findViewById(R.id.trap_info_edit_button).performClick();
        idle();
        tool(screen.get(), R.string.menu_rotate_trap);

        screen.recreate();
        idle();
        TrapEditorPresenter presenter = editorOf(screen.get());
        assertEquals("Home", presenter.track.mName);
        assertEquals(TrapEditorPresenter.EditorState.TrapEditorRotation, presenter.state);
        assertEquals(1, presenter.currentTrapIndex);
        assertEquals(90000, presenter.editorTrap.bearing);
    }
}
