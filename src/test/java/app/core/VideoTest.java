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
import java.time.Duration;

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

    /**
     * Lets a second pass on the app's clock, in steps, while its worker threads run in real time.
     */
    static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
        idle();
        android.widget.ListView sessions = list.findViewById(R.id.session_list);
        sessions.performItemClick(sessions.getChildAt(0), 0, 0);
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

    /** An MP4 box: size, type, then its parts. */
    static byte[] box(String type, byte[]... parts) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        out.write(ints(size));
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    static byte[] ints(int... values) {
        java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            bytes.putInt(value);
        }
        return bytes.array();
    }

    /**
     * A movie of one track (handler: component type and subtype, 8 letters; and name) whose samples, one a second, are the
     * given payloads, stored after the movie header: ftyp, moov, mdat.
     */
    static byte[] movie(String handler, String name, byte[] entry, byte[]... samples) throws Exception {
        int seconds = samples.length;
        int[] sizes = new int[3 + seconds];
        sizes[2] = seconds;
        int total = 0;
        for (int i = 0; i < seconds; i++) {
            sizes[3 + i] = samples[i].length;
            total += samples[i].length;
        }
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0));
        byte[] moov = null;
        int offset = 0;
        for (int pass = 0; pass < 2; pass++) {
            int[] chunks = new int[2 + seconds];
            chunks[1] = seconds;
            for (int i = 0, at = offset; i < seconds; at += samples[i].length, i++) {
                chunks[2 + i] = at;
            }
            byte[] stbl = box("stbl", box("stsd", ints(0, entry == null ? 0 : 1), entry == null ? new byte[0] : entry),
                    box("stts", ints(0, 1, seconds, 1000)), box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", sizes.length == 0 ? ints() : ints(sizes)),
                    box("stco", ints(chunks)));
            byte[] hdlr = box("hdlr", ints(0), handler.getBytes(StandardCharsets.US_ASCII), ints(0, 0, 0),
                    name.getBytes(StandardCharsets.US_ASCII), new byte[1]);
            byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, seconds * 1000, 0)), hdlr,
                    box("minf", box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl));
            byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, seconds * 1000, 0, 0, 0, 0x01000000, 0x00010000, 0, 0, 0,
                    0x00010000, 0, 0, 0, 0x40000000, 0, 0));
            byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, seconds * 1000, 0x00010000, 0x01000000, 0, 0, 0x00010000,
                    0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000, 0, 0, 0, 0, 0, 0, 2));
            moov = box("moov", mvhd, box("trak", tkhd, mdia));
            offset = ftyp.length + moov.length + 8;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(ftyp);
        out.write(moov);
        out.write(ints(8 + total));
        out.write("mdat".getBytes(StandardCharsets.US_ASCII));
        for (byte[] sample : samples) {
            out.write(sample);
        }
        return out.toByteArray();
    }

    /** A playable movie: one AAC audio frame a second (the phone has no decoder for it here). */
    static byte[] audioMovie(int seconds) throws Exception {
        byte[] esds = box("esds", ints(0), new byte[]{3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 5, 2, 0x12, 0x10, 6, 1, 2});
        byte[] mp4a = box("mp4a", new byte[6], new byte[]{0, 1}, new byte[8], new byte[]{0, 2, 0, 16, 0, 0, 0, 0},
                ints(44100 << 16), esds);
        byte[][] frames = new byte[seconds][];
        for (int i = 0; i < seconds; i++) {
            frames[i] = new byte[16];
        }
        return movie("mhlrsoun", "", mp4a, frames);
    }

    @Test
    public void opensAVideoOfTheSessionInTheVideoPane() throws Exception {
        // the video started 5 s before the session
        write(new File(session, "sessionfragment.json"), "{\"version\":1,\"firstTimestamp\":1700000000000,"
                + "\"videos\":[{\"filename\":\"clip.mp4\",\"startTimestamp\":1699999995000}]}");
        File clip = video("clip.mp4");
        write(clip, audioMovie(60));
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        Activity videos = openVideos();
        RecyclerView list = videos.findViewById(R.id.list);
        Thread.sleep(510);
        row(list, 1).performClick();
        Activity analysis = AppStart.next(videos);
        idle();
        assertEquals(View.VISIBLE, analysis.findViewById(R.id.video_layout).getVisibility());
        VideoFragment pane = (VideoFragment) analysis.getFragmentManager().findFragmentById(R.id.video_container);
        // the video asked for is on the pane's timeline, as the current one
        Timeline2.Track track = pane.presenter.currentSelection();
        assertEquals("clip.mp4", track.rootSegment.series.name);
        assertTrue(track.rootSegment.series.locked);
        assertEquals(60.0, track.rootSegment.series.length, 0.001);
        // without the session's time base (its store is native) the video stays unsynced: the
        // player gets no clip, and the controls run without one
        assertFalse(track.rootSegment.series.isActive());
        assertFalse(pane.presenter.player.isLoading());
        analysis.findViewById(R.id.play_button).performClick();
        idle();
        assertTrue(pane.presenter.player.isPlaying());
        assertEquals(View.VISIBLE, analysis.findViewById(R.id.pause_button).getVisibility());
        analysis.findViewById(R.id.pause_button).performClick();
        assertFalse(pane.presenter.player.isPlaying());
    }

    /** A control of the player, then the time a tap takes. */
    static void step(Runnable control) throws Exception {
        control.run();
        Thread.sleep(110);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
    }

    /** Runs the looper until the player has loaded its clip. */
    static void awaitLoaded(VideoPlayerController player) throws Exception {
        for (int i = 0; i < 40 && player.isLoading(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void theVideoPlayerKeepsToItsClipWindow() throws Exception {
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerController player = new VideoPlayerController(activity);
        player.bind(new com.google.android.exoplayer2.ui.PlayerView(activity), new View(activity));
        int[] events = new int[2];
        player.setListener(new Player2.PlaybackListener() {
            @Override
            public void onPlaybackStart() {
                events[0]++;
            }

            @Override
            public void onPlaybackEnd() {
                events[1]++;
            }
        });
        File file = new File(videoDir(), "clip.mp4");
        write(file, audioMovie(60));
        Clip clip = new Clip("clip.mp4", 0, null, 0, false, true, true);
        clip.stats.style = new LocalFile(file);
        clip.stats.showGrid = true;
        // the window is 10 s to 40 s of the video, starting at 12 s
        assertTrue(player.playClip(clip, 10, 30, 12, false));
        assertTrue(player.isLoading());
        awaitLoaded(player);
        assertTrue(player.isReady());
        assertEquals(1, events[0]);
        assertEquals(12000, player.exoPlayer.getCurrentPosition());
        // the player seeks at most once in 100 ms: one step at a time, as taps come
        step(player::fastForward);
        assertEquals(27, player.getPosition(), 0);
        step(player::fastForward);
        assertEquals(39, player.getPosition(), 0);
        step(player::rewind);
        step(player::rewind);
        step(player::rewind);
        assertEquals(10, player.getPosition(), 0);
        assertEquals(10000, player.exoPlayer.getCurrentPosition());
        step(() -> player.seekInWindow(5));
        assertEquals(10, player.getPosition(), 0);
        // playing runs on to the end of the window, where it stops
        step(() -> player.seekInWindow(38));
        assertEquals(38000, player.exoPlayer.getCurrentPosition());
        player.play();
        for (int i = 0; i < 40 && player.isPlaying(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(player.isPlaying());
        assertTrue(player.getPosition() >= 40);
        // a file that is no video: the load fails, and the same clip loads again when asked
        File notVideo = new File(videoDir(), "broken.mp4");
        write(notVideo, "not a video".getBytes(StandardCharsets.UTF_8));
        Clip broken = new Clip("broken.mp4", 0, null, 0, false, true, true);
        broken.stats.style = new LocalFile(notVideo);
        broken.stats.showGrid = true;
        assertTrue(player.playClip(broken, 0, 30, 0, false));
        awaitLoaded(player);
        assertFalse(player.isLoading());
        assertTrue(player.hasError());
        assertFalse(player.isReady());
        assertTrue(player.playClip(broken, 0, 30, 0, false));
        assertTrue(player.isLoading());
    }

    /** A GPMF record: key, type, element size, count, the data padded to 4 bytes. */
    static byte[] klv(String key, char type, int size, int count, byte[] data) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(key.getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[]{(byte) type, (byte) size, (byte) (count >> 8), (byte) count});
        out.write(data);
        out.write(new byte[(4 - data.length % 4) % 4]);
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    @Test
    public void readsAVideosStartTimeFromItsGpsTrack() throws Exception {
        // a GoPro's telemetry: the device's first TICK 5000 ms, the GPS stream's fix of
        // 2023-11-14 22:13:20.000 UTC taken at its TICK 7000 ms
        String name = "GPS (Lat., Long., Alt., 2D speed, 3D speed)";
        byte[] stream = concat(klv("TICK", 'L', 4, 1, ints(7000)),
                klv("STNM", 'c', name.length(), 1, name.getBytes(StandardCharsets.US_ASCII)),
                klv("GPSU", 'U', 16, 1, "231114221320.000".getBytes(StandardCharsets.US_ASCII)),
                klv("SCAL", 'l', 4, 1, ints(1)), klv("GPS5", 'l', 20, 1, ints(0, 0, 0, 0, 0)));
        byte[] device = concat(klv("TICK", 'L', 4, 1, ints(5000)), klvNest("STRM", stream));
        File gopro = new File(videoDir(), "GOPR0001.MP4");
        write(gopro, movie("mhlrmeta", "GoPro MET", null, klvNest("DEVC", device)));
        assertEquals(1700000000000L - 2000, ExportLocations.readStartTime(gopro));
        // without the telemetry track there is no GPS time; nor in a file that is no movie
        write(gopro, audioMovie(2));
        assertEquals(Long.MAX_VALUE, ExportLocations.readStartTime(gopro));
        write(gopro, "no movie".getBytes(StandardCharsets.UTF_8));
        assertEquals(Long.MAX_VALUE, ExportLocations.readStartTime(gopro));
    }

    /** A GPMF record holding records: type 0, element size 1, its length as the count. */
    static byte[] klvNest(String key, byte[] children) throws Exception {
        return klv(key, '\0', 1, children.length, children);
    }
}
