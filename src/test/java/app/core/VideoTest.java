package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.MenuBuilder;
import com.valrinia.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The session's videos: the list with thumbnails, renaming, linking; the video pane. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    File session;

    @Before
    public void storage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        session = new File(new File(files(), "sessions"), "s1");
        write(new File(session, "session.json"), "{\"version\":1,\"title\":\"Run\",\"firstTimestamp\":1700000000000}");
        write(new File(session, "sessionfragment.json"), "{\"version\":1,\"firstTimestamp\":1700000000000,"
                + "\"videos\":[{\"filename\":\"clip.mp4\",\"isLinked\":true,\"startTimestamp\":1700000001000}]}");
    }

    static File files() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** The app's raw video folder on the primary storage. */
    static File videoDir() {
        return new File(new File(files(), Environment.DIRECTORY_MOVIES), "LapTimer");
    }

    static void write(File file, String text) throws Exception {
        write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper while the app's worker threads finish. */
    static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A video file, with what the phone's media retriever reports for it. */
    static File video(String name) throws Exception {
        File file = new File(videoDir(), name);
        write(file, new byte[64]);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "90500");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // the thumbnail is the frame in the middle of the video
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 45250000L, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        return file;
    }

    /** Main screen, Sessions, the session, its videos. */
    Activity openVideos() throws Exception {
        Activity main = AppStart.launch();
        Thread.sleep(510);
        main.findViewById(R.id.main_session_list_button).performClick();
        Activity list = AppStart.next(main);
        ((ImportTask) ((BaseActivity<?>) list).presenter).navigator.hideDialog(
                SessionPresenter.createArgs(AppSingleton.getInstance(), session.getAbsolutePath()));
        Activity screen = AppStart.next(list);
        Thread.sleep(510);
        screen.findViewById(R.id.videos_circle).performClick();
        idle();
        Activity videos = AppStart.next(screen);
        idle();
        return videos;
    }

    /** The row at this position, laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view) {
        return AppStart.describe(view);
    }

    /** Picks a visible, enabled entry of the popup menu shown last. */
    static void menu(String title) throws Exception {
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            entries.append(item.getTitle()).append(item.isVisible() ? "" : " (hidden)").append(item.isEnabled() ? "" : " (off)").append("; ");
            if (item.getTitle().toString().equals(title) && item.isVisible() && item.isEnabled()) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title + " in " + entries);
    }

    /** Hands the result of a screen that the list opened back to the list, as Android does. */
    static void returnResult(Activity from, Intent started, Activity to) throws Exception {
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    @Test
    public void listsTheSessionsVideosWithThumbnails() throws Exception {
        video("clip.mp4");
        Activity videos = openVideos();
        RecyclerView list = videos.findViewById(R.id.list);
        // the session's linked videos, then the storage folder (closed)
        assertEquals(3, list.getAdapter().getItemCount());
        View linked = row(list, 1);
        assertTrue(text(linked), text(linked).contains("clip.mp4"));
        assertTrue(text(linked), text(linked).contains("320x240"));
        // opening the folder lists its files, with their thumbnails
        row(list, 2).performClick();
        idle();
        assertEquals(4, list.getAdapter().getItemCount());
        View file = row(list, 3);
        idle();
        file = row(list, 3);
        assertTrue(text(file), text(file).contains("clip.mp4"));
        assertNotNull(((ImageView) file.findViewById(R.id.thumbnail_image)).getDrawable());
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "video_thumbnails").list().length);
    }

    @Test
    public void renamesAVideoFileAndItsLink() throws Exception {
        video("clip.mp4");
        Activity videos = openVideos();
        RecyclerView list = videos.findViewById(R.id.list);
        row(list, 2).performClick();
        idle();
        row(list, 3).findViewById(R.id.overflow_button).performClick();
        menu("Rename");
        Intent started = shadowOf(videos).peekNextStartedActivity();
        Activity rename = AppStart.next(videos);
        EditText name = rename.findViewById(R.id.text_edit);
        assertEquals("clip.mp4", name.getText().toString());
        // another extension is refused
        name.setText("lap.avi");
        assertFalse(rename.findViewById(R.id.ok).isEnabled());
        name.setText("lap.mp4");
        rename.findViewById(R.id.ok).performClick();
        idle();
        assertTrue(rename.isFinishing());
        assertTrue(new File(videoDir(), "lap.mp4").exists());
        assertFalse(new File(videoDir(), "clip.mp4").exists());
        assertTrue(read(new File(session, "sessionfragment.json")).contains("\"filename\":\"lap.mp4\""));
        returnResult(rename, started, videos);
        assertTrue(text(row(list, 1)), text(row(list, 1)).contains("lap.mp4"));
    }

    @Test
    public void linksAVideoAfterTheLinkedOne() throws Exception {
        video("clip.mp4");
        video("clip2.mp4");
        Activity videos = openVideos();
        RecyclerView list = videos.findViewById(R.id.list);
        row(list, 2).performClick();
        idle();
        assertTrue(text(row(list, 3)).contains("clip.mp4"));
        assertTrue(text(row(list, 4)).contains("clip2.mp4"));
        row(list, 4).findViewById(R.id.overflow_button).performClick();
        menu("Link after");
        Intent started = shadowOf(videos).peekNextStartedActivity();
        Activity link = AppStart.next(videos);
        RecyclerView linked = link.findViewById(R.id.list);
        assertEquals(1, linked.getAdapter().getItemCount());
        View first = row(linked, 0);
        assertEquals("clip.mp4", ((android.widget.TextView) first.findViewById(R.id.title_text)).getText().toString());
        first.performClick();
        idle();
        assertTrue(link.isFinishing());
        String fragment = read(new File(session, "sessionfragment.json"));
        assertTrue(fragment, fragment.contains("\"filename\":\"clip2.mp4\""));
        assertTrue(fragment, fragment.contains("\"previousChapterFilename\":\"clip.mp4\""));
        returnResult(link, started, videos);
        // both chapters are now the session's videos
        assertEquals(6, list.getAdapter().getItemCount());
    }
}
