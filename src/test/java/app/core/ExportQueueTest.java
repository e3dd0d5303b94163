package app.core;

import static app.core.ExportImportTest.entry;
import static app.core.ExportImportTest.menu;
import static app.core.ExportImportTest.screen;
import static app.core.ExportImportTest.session;
import static app.core.ExportImportTest.tap;
import static app.core.ExportImportTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.MenuBuilder;
import com.valrinia.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Export and share: a session's export through the export settings and the export
 * queue, the queue kept in export_queue.json, the overlay editor, and a session, a track and a
 * vehicle profile shared as archives (which the import opens again). The session of these tests
 * has no records in its store: the files hold what the session's own files give (its title,
 * times, fragment), without samples or laps (SessionExportTest exports a drive's).
 */
@RunWith(RobolectricTestRunner.class)
public class ExportQueueTest {

    /** Main screen, Sessions, the first session. */
    static Activity sessionScreen() throws Exception {
        Activity main = AppStart.launch();
        tap(main, R.id.main_session_list_button);
        Activity list = AppStart.next(main);
        ListView sessions = list.findViewById(R.id.session_list);
        waitFor(() -> sessions.getChildAt(0) != null);
        sessions.performItemClick(sessions.getChildAt(0), 0, sessions.getItemIdAtPosition(0));
        return AppStart.next(list);
    }

    static ExportFactory queue(Activity screen) {
        return (ExportFactory) ((BaseActivity<?>) screen).presenter;
    }

    /** The export settings, opened from the menu of a session's screen. */
    static Activity exportSettings() throws Exception {
        session("session_1");
        Activity session = sessionScreen();
        menu(session, "Export");
        return AppStart.next(session);
    }

    @Before
    public void storage() throws ReflectiveOperationException {
        ExportImportTest.prepareStorage();
    }

    /** Picks each format in the export settings and queues it; gives the queue screen. */
    static Activity queueFormats(Activity settings, SessionType... chosen) throws Exception {
        Spinner formats = settings.findViewById(R.id.export_config_format);
        List<SessionType> options = ((ValueIf) ((BaseActivity<?>) settings).presenter).sessionTypeSetting.loadOptions();
        Activity queue = null;
        for (SessionType format : chosen) {
            formats.setSelection(options.indexOf(format));
            shadowOf(Looper.getMainLooper()).idle();
            tap(settings, R.id.export_config_start);
            queue = AppStart.next(settings);
        }
        return queue;
    }

    @Test
    public void eachFormatIsQueuedFromTheSessionAndWrittenWhenTheQueueStarts() throws Exception {
        Activity settings = exportSettings();
        SessionType[] chosen = {SessionType.SessionCsvVersion1, SessionType.SessionCsvVersion2,
                SessionType.SessionNmea, SessionType.SessionRcz, SessionType.SessionOdsLapList,
                SessionType.SessionSlkLapList, SessionType.SessionOverlaidVideo};
        Activity queue = queueFormats(settings, chosen);
        ExportQueue items = queue(queue).queue;
        assertEquals(chosen.length, items.items.size());
        assertTrue(screen(queue), screen(queue).contains("session_1.rcz"));

        tap(queue, R.id.start_button);
        waitFor(() -> items.items.stream().allMatch(RecordingSession2::isDone));
        Map<SessionType, RecordingSession2> done = new EnumMap<>(SessionType.class);
        for (RecordingSession2 item : items.items) {
            done.put(item.getFormat(), item);
        }
        String csv1 = text(done.get(SessionType.SessionCsvVersion1));
        assertTrue(csv1, csv1.contains("Session title,\"Ride\"") && csv1.contains("Lap #,Timestamp"));
        String csv2 = text(done.get(SessionType.SessionCsvVersion2));
        assertTrue(csv2, csv2.contains("Format,2,") && csv2.contains("Time,Session fragment #,Lap #"));
        // without samples the NMEA log has no sentence
        assertEquals("", text(done.get(SessionType.SessionNmea)));
        File rcz = done.get(SessionType.SessionRcz).getFile();
        assertTrue(entry(rcz, "session.json").contains("\"title\":\"Ride\""));
        assertTrue(entry(rcz, "sessionfragment.json").contains("\"primaryGpsDeviceIndex\":100"));
        String slk = text(done.get(SessionType.SessionSlkLapList));
        assertTrue(slk, slk.startsWith("ID;P") && slk.contains("K\"Ride\"") && slk.trim().endsWith("E"));
        File ods = done.get(SessionType.SessionOdsLapList).getFile();
        assertTrue(entry(ods, "content.xml").contains("Ride"));
        // a session without a video has nothing to draw the overlay on
        assertEquals(ExportBase.ExportStatus.ErrorNoData, done.get(SessionType.SessionOverlaidVideo).getResult());
        assertTrue(screen(queue), screen(queue).contains("Failed"));
    }

    static String text(RecordingSession2 item) throws Exception {
        assertEquals(ExportBase.ExportStatus.Ok, item.getResult());
        return new String(Files.readAllBytes(item.getFile().toPath()), "ISO-8859-1");
    }

    @Test
    public void theQueueIsKeptInItsFileAndItsEntriesAreDeleted() throws Exception {
        Activity settings = exportSettings();
        Spinner formats = settings.findViewById(R.id.export_config_format);
        List<SessionType> options = ((ValueIf) ((BaseActivity<?>) settings).presenter).sessionTypeSetting.loadOptions();
        for (SessionType format : new SessionType[] {SessionType.SessionCsvVersion1, SessionType.SessionSlkLapList}) {
            formats.setSelection(options.indexOf(format));
            shadowOf(Looper.getMainLooper()).idle();
            tap(settings, R.id.export_config_start);
            AppStart.next(settings).finish();
        }
        // entries still to run are kept in the queue's file, and the queue reads it when it opens
        File json = new File(AppSingleton.getInstance().findPrimaryStorageDir().getJsonDir(), "export_queue.json");
        String kept = new String(Files.readAllBytes(json.toPath()), "UTF-8");
        assertTrue(kept, kept.contains("SessionCsvVersion1") && kept.contains("SessionSlkLapList"));
        tap(settings, R.id.queue_button);
        Activity queue = AppStart.next(settings);
        List<RecordingSession2> items = queue(queue).queue.items;
        assertEquals(2, items.size());

        // one entry through its own menu
        RecyclerView list = queue.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.overflow_button).performClick();
        Menu rowMenu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals("Delete", rowMenu.getItem(1).getTitle().toString());
        ((MenuBuilder) rowMenu).performItemAction(rowMenu.getItem(1), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, items.size());
        kept = new String(Files.readAllBytes(json.toPath()), "UTF-8");
        assertEquals(kept, 1, kept.split("\"format\"").length - 1);

        // a finished export is found again in the exports folder; "Delete all" takes it with its file
        tap(queue, R.id.start_button);
        waitFor(() -> items.get(0).getResult() == ExportBase.ExportStatus.Ok);
        File exported = items.get(0).getFile();
        tap(settings, R.id.queue_button);
        Activity again = AppStart.next(settings);
        assertEquals(exported, queue(again).queue.items.get(0).getFile());
        menu(again, "Delete all");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, queue(again).queue.items.size());
        assertFalse(exported.exists());
    }

    @Test
    public void aSessionIsSharedAsAnArchiveThroughTheShareIntent() throws Exception {
        session("session_1");
        Activity session = sessionScreen();
        menu(session, "Share");
        waitFor(() -> shadowOf(session).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(session).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.valrinia.pro.files/"));
        File copy = new File(AppSingleton.getInstance().findPrimaryStorageDir().getSharedFilesDir(),
                uri.getLastPathSegment());
        assertTrue(entry(copy, "session.json").contains("\"title\":\"Ride\""));
    }

    /** The archive that a share intent hands on: a file of the app's shared files folder. */
    static File shared(Activity screen) throws Exception {
        waitFor(() -> {
            // other requests of the screen (the track editor asks for the location) go by
            Intent next = shadowOf(screen).peekNextStartedActivity();
            if (next != null && !Intent.ACTION_CHOOSER.equals(next.getAction())) {
                shadowOf(screen).getNextStartedActivity();
            }
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
        });
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        return new File(AppSingleton.getInstance().findPrimaryStorageDir().getSharedFilesDir(), uri.getLastPathSegment());
    }

    /** Opens the archive with the app, as another app hands it on, and the screen its import opens. */
    static Activity importBack(File archive) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive))
                .setClass(RuntimeEnvironment.getApplication(), com.valrinia.app.ui.importing.ImportActivity.class);
        Activity screen = Robolectric.buildActivity(com.valrinia.app.ui.importing.ImportActivity.class, intent).setup().get();
        waitFor(screen::isFinishing);
        return AppStart.next(screen);
    }

    @Test
    public void aTrackAndAVehicleProfileAreSharedAsArchivesThatTheImportOpensAgain() throws Exception {
        File tracks = new File(AppSingleton.getInstance().findPrimaryStorageDir().getJsonDir(), "tracks.json");
        tracks.getParentFile().mkdirs();
        Files.write(tracks.toPath(), ("{\"trapLines\":[{\"id\":-1,\"localUuid\":\"u1\",\"name\":\"Home\","
                + "\"traps\":[{\"name\":\"Start/finish\",\"type\":3,\"centerLatitude\":288600000,"
                + "\"centerLongitude\":69000000,\"bearing\":90000,\"width\":30000}]}]}").getBytes("UTF-8"));
        AppSingleton.getInstance().getFileHelper().listeners.load(tracks); // as the app's start reads it
        Activity main = AppStart.launch();
        tap(main, R.id.main_track_list_button);
        Activity list = AppStart.next(main);
        RecyclerView mine = list.findViewById(R.id.track_list_viewpager).findViewById(R.id.list);
        waitFor(() -> mine.getChildCount() > 0);
        Thread.sleep(510);
        mine.getChildAt(0).performClick();
        Activity editor = AppStart.next(list);
        waitFor(() -> ((TrapEditorPresenter) ((BaseActivity<?>) editor).presenter).track != null);
        menu(editor, "Share");
        File track = shared(editor);
        assertTrue(track.getName(), track.getName().startsWith("track_Home"));
        assertTrue(entry(track, "trackId.json").contains("Home"));
        Activity opened = importBack(track);
        assertEquals(TrackEditorActivity.class, opened.getClass());
        waitFor(() -> ((TrapEditorPresenter) ((BaseActivity<?>) opened).presenter).track != null);
        assertEquals("Home", ((TrapEditorPresenter) ((BaseActivity<?>) opened).presenter).track.mName);

        // a vehicle profile made in the settings
        Activity settings = DeviceScreens.openSettings();
        ShareTask rows = DeviceScreens.presenter(settings);
        Activity vehicle = DeviceScreens.launch(settings, DeviceScreens.position(rows, ClientOperation.class, 0));
        String uuid = ((VehicleScreen) DeviceScreens.presenter(vehicle)).vehicleProfile.localUuid;
        menu(vehicle, "Share");
        File profile = shared(vehicle);
        assertTrue(profile.getName(), profile.getName().startsWith("vehicle_"));
        assertTrue(entry(profile, "vehicleProfile.json").contains(uuid));
        Activity shown = importBack(profile);
        assertEquals(SettingsActivity.class, shown.getClass());
        assertEquals(uuid, ((VehicleScreen) DeviceScreens.presenter(shown)).vehicleProfile.localUuid);
    }

    /** Runs the main looper's tasks one by one until the condition holds (see the overlay test). */
    static void runTasksUntil(BooleanSupplier condition) {
        for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue("not reached", condition.getAsBoolean());
    }

    /** The laid-out row of the list at this position. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The overlay editor is opened from the export settings of a video export. Its preview (the
     * video screen's player with the gauges drawn over it) posts a redraw for every redraw while
     * no data loads (the native session store is absent), so the main looper is never idle: the screen is run
     * without idling it, and the menus' posted commands one task at a time.
     */
    @Test
    public void theOverlayEditorAddsStylesMovesAndRemovesGaugesAndKeepsThem() throws Exception {
        Activity settings = exportSettings();
        Spinner formats = settings.findViewById(R.id.export_config_format);
        List<SessionType> options = ((ValueIf) ((BaseActivity<?>) settings).presenter).sessionTypeSetting.loadOptions();
        formats.setSelection(options.indexOf(SessionType.SessionOverlaidVideo));
        shadowOf(Looper.getMainLooper()).idle();
        tap(settings, R.id.overlay_button);
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(EditOverlayActivity.class, request).create().start().resume().get();
        ClusterPresenter presenter = (ClusterPresenter) ((BaseActivity<?>) editor).presenter;
        List<GaugeConfig> gauges = presenter.clusterList.gauges;
        RecyclerView list = editor.findViewById(R.id.list);
        int defaults = gauges.size();
        assertEquals(defaults + 1, list.getAdapter().getItemCount()); // the gauges, then the add row

        row(list, defaults).findViewById(R.id.add_button).performClick();
        assertEquals(defaults + 1, gauges.size());
        GaugeConfig added = gauges.get(defaults);

        // style: the size slider, dragged to its end
        SeekBar size = row(list, defaults).findViewById(R.id.size_seekbar);
        SeekBar.OnSeekBarChangeListener slider = shadowOf(size).getOnSeekBarChangeListener();
        slider.onStartTrackingTouch(size);
        slider.onProgressChanged(size, size.getMax(), true);
        slider.onStopTrackingTouch(size);
        assertEquals(1.0f, added.sizePercent, 0.001f);

        // place and remove through the row's menu
        rowMenu(list, defaults, "Move up");
        runTasksUntil(() -> gauges.indexOf(added) == defaults - 1);
        rowMenu(list, 0, "Delete");
        GaugeConfig first = gauges.get(0);
        runTasksUntil(() -> !gauges.contains(first));

        // leaving the editor keeps the cluster in the settings, where the export takes it from
        editor.onBackPressed();
        GaugeList kept = ClusterStore.load(AppSingleton.getInstance(), 100, false);
        assertEquals(defaults, kept.gauges.size());
        assertEquals(1.0f, kept.gauges.get(defaults - 2).sizePercent, 0.001f);
    }

    static void rowMenu(RecyclerView list, int position, String title) {
        row(list, position).findViewById(R.id.overflow_button).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }
}
