package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.valrinia.app.ui.importing.ImportActivity;
import com.valrinia.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Import and backup: files picked in the file browser, shared into the app or taken from
 * the Drive stand-in, the formats that the import tells apart, and a backup made and brought back.
 * Every format but the .rcz archive hands its records to the native session store, which is absent:
 * those imports end in the import error.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    static final String SESSION_JSON =
            "{\"version\":1,\"title\":\"Ride\",\"timeCreated\":1000000,\"firstTimestamp\":1600000000000}";
    /** A fragment recorded with one GPS receiver (device 100). */
    static final String FRAGMENT_JSON = "{\"version\":1,\"primaryGpsDeviceIndex\":100,"
            + "\"devices\":{\"items\":[{\"id\":100,\"model\":502,\"type\":1,\"index\":0}]}}";

    /**
     * External storage mounted with the app's sessions folder (the app checks it at its start),
     * storage permission granted, and the app's service bound as Android binds it.
     */
    @Before
    public void storage() throws ReflectiveOperationException {
        prepareStorage();
    }

    static void prepareStorage() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the folders of its authority for the process: each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sessionsDir().mkdirs();
        AppSingleton.getInstance().checkStorage();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChartService service = Robolectric.buildService(ChartService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChartService.class),
                service.onBind(null));
    }

    static File sessionsDir() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "sessions");
    }

    static File session(String name) throws Exception {
        File dir = new File(sessionsDir(), name);
        dir.mkdirs();
        Files.write(new File(dir, "session.json").toPath(), SESSION_JSON.getBytes("UTF-8"));
        Files.write(new File(dir, "sessionfragment.json").toPath(), FRAGMENT_JSON.getBytes("UTF-8"));
        return dir;
    }

    /**
     * Runs the main looper, with the app's clock, until the condition holds (imports and exports
     * work on threads in real time; the screens poll them every second).
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static File zip(File file, String... entries) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    static File sessionArchive(File file) throws Exception {
        return zip(file, "session.json", SESSION_JSON, "sessionfragment.json", FRAGMENT_JSON);
    }

    static String entry(File zip, String name) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            ZipEntry entry = file.getEntry(name);
            return entry == null ? null : new String(file.getInputStream(entry).readAllBytes(), "UTF-8");
        }
    }

    /** Taps an options menu entry; the navigator ignores a second launch within half a second. */
    static void menu(Activity activity, String title) throws InterruptedException {
        Thread.sleep(510);
        Menu menu = AppStart.optionsMenu(activity);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Taps a button once it is enabled; the navigator ignores a second launch within half a second. */
    static void tap(Activity activity, int id) throws InterruptedException {
        waitFor(() -> activity.findViewById(id).isEnabled());
        Thread.sleep(510);
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapRow(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String screen(Activity activity) {
        return AppStart.describe(activity.getWindow().getDecorView());
    }

    static ImportActivity importScreen() throws Exception {
        Activity main = AppStart.launch();
        menu(main, "Import");
        return (ImportActivity) AppStart.next(main);
    }

    static ImportManager presenter(ImportActivity screen) {
        return (ImportManager) screen.presenter;
    }

    /** Picks a file of the Downloads folder in the file browser. */
    static void pickDownload(ImportActivity screen, String name) throws Exception {
        // the picked files come first, then the sources: Drive, Downloads, DCIM, raw videos
        tapRow(screen, (int) presenter(screen).items.stream().filter(r -> r.kind == 1).count() + 1);
        Activity browser = AppStart.next(screen);
        assertTrue(screen(browser), screen(browser).contains(name));
        RecyclerView files = browser.findViewById(R.id.list);
        for (int i = 0; i < files.getAdapter().getItemCount(); i++) {
            if (AppStart.describe(files.findViewHolderForAdapterPosition(i).itemView).contains(name)) {
                files.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        assertTrue(browser.isFinishing());
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        waitFor(() -> presenter(screen).items.stream().allMatch(r -> r.meta == null || r.meta.completed));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    static ImportManager.ImportFormat format(ImportActivity screen) {
        return (ImportManager.ImportFormat) presenter(screen).formatPreference.selected;
    }

    @Test
    public void aPickedArchiveOpensItsSessionWhichSaveAddsToTheSessionList() throws Exception {
        sessionArchive(new File(downloads(), "ride.rcz"));
        ImportActivity screen = importScreen();
        pickDownload(screen, "ride.rcz");
        assertTrue(screen(screen), screen(screen).contains("ride.rcz") && screen(screen).contains("Downloads"));
        assertEquals(ImportManager.ImportFormat.Rcz, format(screen));

        tap(screen, R.id.start_button);
        waitFor(screen::isFinishing);
        // the import ran in the foreground service, bound for it and let go when it ended
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        Activity session = AppStart.next(screen);
        assertEquals(SessionActivity2.class, session.getClass());
        assertTrue(screen(session), screen(session).contains("Ride"));

        // the archive opens where it was unpacked; Save copies it among the sessions
        menu(session, "Save");
        File[] saved = sessionsDir().listFiles();
        assertEquals(1, saved.length);
        assertTrue(new File(saved[0], "sessionfragment.json").exists());
        Activity main = AppStart.launch();
        tap(main, R.id.main_session_list_button);
        Activity list = AppStart.next(main);
        assertEquals(1, ((ListView) list.findViewById(R.id.session_list)).getCount());
        assertTrue(screen(list), screen(list).contains("Ride"));
    }

    @Test
    public void theFilesChooseTheFormatAndAFitFileThatIsNoFitDataEndsInTheImportError() throws Exception {
        Files.write(new File(downloads(), "clip.mp4").toPath(), new byte[64]);
        Files.write(new File(downloads(), "track.fit").toPath(), new byte[64]);
        ImportActivity screen = importScreen();

        // a camera video alone: GoPro telemetry; with a FIT file beside it: FIT data for the video
        pickDownload(screen, "clip.mp4");
        assertEquals(ImportManager.ImportFormat.Gpmf, format(screen));
        pickDownload(screen, "track.fit");
        assertEquals(ImportManager.ImportFormat.Fit, format(screen));
        waitFor(() -> screen.findViewById(R.id.start_button).isEnabled());

        // a FIT file that is no FIT data: its decoder's error ends the import in the import error
        tap(screen, R.id.start_button);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(screen.isFinishing());
        assertNull(presenter(screen).importTask);
        assertEquals(0, sessionsDir().list().length);
    }

    @Test
    public void aVideoAloneIsImportedIntoTheVideoFolder() throws Exception {
        Files.write(new File(downloads(), "clip.mp4").toPath(), new byte[64]);
        ImportActivity screen = importScreen();
        pickDownload(screen, "clip.mp4");
        Spinner formats = screen.findViewById(R.id.format_spinner);
        formats.setSelection(presenter(screen).formatPreference.loadOptions().indexOf(ImportManager.ImportFormat.VideoOnly));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ImportManager.ImportFormat.VideoOnly, format(screen));
        tap(screen, R.id.start_button);
        File videos = AppSingleton.getInstance().findPrimaryStorageDir().getSourceFile();
        waitFor(() -> new File(videos, "clip.mp4").exists() && presenter(screen).importTask == null);
        // no session comes of it: the screen stays, without the imported file
        assertFalse(screen.isFinishing());
        assertFalse(presenter(screen).hasRawFiles());
    }

    @Test
    public void anArchiveEntryOutsideTheImportFolderFailsTheImport() throws Exception {
        File archive = zip(new File(downloads(), "bad.rcz"), "session.json", SESSION_JSON,
                "../../escaped.json", "{}");
        ImportActivity screen = importScreen();
        pickDownload(screen, "bad.rcz");
        File importDir = AppSingleton.getInstance().findPrimaryStorageDir().getImportDir();
        tap(screen, R.id.start_button);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(screen.isFinishing());
        assertFalse(new File(importDir.getParentFile(), "escaped.json").exists());
        assertTrue(archive.exists());
    }

    @Test
    public void anArchiveWithAFolderEntryOpensItsSession() throws Exception {
        // archive tools write an entry for each folder
        zip(new File(downloads(), "ride.rcz"), "media/", "", "session.json", SESSION_JSON,
                "sessionfragment.json", FRAGMENT_JSON);
        ImportActivity screen = importScreen();
        pickDownload(screen, "ride.rcz");
        tap(screen, R.id.start_button);
        waitFor(screen::isFinishing);
        assertTrue(screen(AppStart.next(screen)).contains("Ride"));
    }

    @Test
    public void aFileSharedIntoTheAppOpensItsSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = sessionArchive(new File(app.getExternalCacheDir(), "shared/ride.rcz"));
        Uri uri = FileProvider.getUriForFile(app, "com.valrinia.pro.files", file);
        AppStart.launch();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setClass(app, ImportActivity.class);
        ImportActivity screen = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        // an archive that comes in alone is imported at once, under the name that its sender gives
        assertEquals("ride.rcz", presenter(screen).items.get(0).data.getUrl());
        waitFor(screen::isFinishing);
        Activity session = AppStart.next(screen);
        assertTrue(screen(session), screen(session).contains("Ride"));
    }

    @Test
    public void aFileTakenFromDriveOpensItsSession() throws Exception {
        sessionArchive(new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive/ride.rcz"));
        ImportActivity screen = importScreen();
        tapRow(screen, 0);
        // sign-in, answered by the account of the stand-in, then its file picker
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, signIn);
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(
                OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID, DriveId.decodeFromString("DriveId:ride.rcz")));
        waitFor(() -> presenter(screen).hasRawFiles()
                && presenter(screen).items.stream().allMatch(r -> r.meta == null || r.meta.completed));
        assertTrue(screen(screen), screen(screen).contains("ride.rcz"));
        tap(screen, R.id.start_button);
        waitFor(screen::isFinishing);
        assertTrue(screen(AppStart.next(screen)).contains("Ride"));
    }

    @Test
    public void upOnTheBackupScreenGoesBackToTheMainScreen() throws Exception {
        Activity main = AppStart.launch();
        menu(main, "Backup");
        Activity backup = AppStart.next(main);
        // the platform takes Up to the manifest's parent (navigateUpTo, whose task switch
        // Robolectric does not play)
        assertTrue(shadowOf(backup).clickMenuItem(android.R.id.home));
        assertEquals(com.valrinia.app.ui.MainActivity.class.getName(), backup.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void aBackupHoldsTheSessionsAndTracksAndImportingItBringsThemBack() throws Exception {
        // a session imported and saved by the app
        sessionArchive(new File(downloads(), "ride.rcz"));
        ImportActivity imported = importScreen();
        pickDownload(imported, "ride.rcz");
        tap(imported, R.id.start_button);
        waitFor(imported::isFinishing);
        menu(AppStart.next(imported), "Save");
        String saved = sessionsDir().list()[0];
        File json = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "json");
        json.mkdirs();
        Files.write(new File(json, "tracks.json").toPath(),
                "{\"trapLines\":[{\"id\":7,\"localUuid\":\"u7\",\"name\":\"Monza\"}]}".getBytes("UTF-8"));
        Activity main = AppStart.launch();
        menu(main, "Backup");
        Activity backup = AppStart.next(main);
        tap(backup, R.id.export_config_start);
        Activity queue = AppStart.next(backup);
        tap(queue, R.id.start_button);
        ExportQueue items = ((ExportFactory) ((BaseActivity<?>) queue).presenter).queue;
        waitFor(() -> items.items.get(0).getResult() == ExportBase.ExportStatus.Ok);
        File file = items.items.get(0).getFile();
        assertTrue(file.getName(), file.getName().startsWith("backup_") && file.getName().endsWith(".rcz"));
        assertTrue(entry(file, "sessions/" + saved + "/session.json").contains("Ride"));
        assertTrue(entry(file, "json/tracks.json").contains("Monza"));

        // the session and the track are gone; the backup, opened with the app, brings them back
        FileUtils2.delete(new File(sessionsDir(), saved), true, true);
        AppSingleton.getInstance().getFileHelper().listeners.trapLines.clear();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
                .setClass(RuntimeEnvironment.getApplication(), ImportActivity.class);
        ImportActivity screen = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        waitFor(() -> presenter(screen).importTask == null);
        assertFalse(screen.isFinishing());
        assertFalse(presenter(screen).hasRawFiles());
        assertEquals("Monza",
                AppSingleton.getInstance().getFileHelper().listeners.trapLines.byId.get(7L).mName);
        Activity main2 = AppStart.launch();
        tap(main2, R.id.main_session_list_button);
        Activity list = AppStart.next(main2);
        assertTrue(screen(list), screen(list).contains("Ride"));
    }
}
