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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.MenuBuilder;
import com.valrinia.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Export and share (issue 10): a session's export through the export settings and the export
 * queue, the queue kept in export_queue.json, and a session shared as an archive. The session's
 * samples and laps live in the native session store, which is absent: the files hold what the
 * session's own files give (its title, times, fragment), without samples or laps.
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

    @Before
    public void storage() {
        ExportImportTest.prepareStorage();
    }

    @Test
    public void eachFormatIsQueuedFromTheSessionAndWrittenWhenTheQueueStarts() throws Exception {
        session("session_1");
        Activity session = sessionScreen();
        menu(session, "Export");
        Activity settings = AppStart.next(session);
        ValueIf presenter = (ValueIf) ((BaseActivity<?>) settings).presenter;
        Spinner formats = settings.findViewById(R.id.export_config_format);
        List<SessionType> options = presenter.sessionTypeSetting.loadOptions();
        SessionType[] chosen = {SessionType.SessionCsvVersion1, SessionType.SessionCsvVersion2,
                SessionType.SessionNmea, SessionType.SessionRcz, SessionType.SessionOdsLapList,
                SessionType.SessionSlkLapList, SessionType.SessionOverlaidVideo};
        Activity queue = null;
        for (SessionType format : chosen) {
            formats.setSelection(options.indexOf(format));
            shadowOf(Looper.getMainLooper()).idle();
            tap(settings, R.id.export_config_start);
            queue = AppStart.next(settings);
        }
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
        session("session_1");
        Activity session = sessionScreen();
        menu(session, "Export");
        Activity settings = AppStart.next(session);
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
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
}
