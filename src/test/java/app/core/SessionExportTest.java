package app.core;

import static app.core.ExportImportTest.entry;
import static app.core.ExportImportTest.tap;
import static app.core.ExportImportTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import com.valrinia.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Exports and imports on the session engine's data: a drive of three laps round the
 * track "Ring" (see LapTimingTest), exported in each format with its samples and its laps.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExportTest {
    @Before
    public void storage() throws Exception {
        new LapTimingTest().storage();
    }

    /** Queues the formats from the session screen's "Export" and runs the queue to its end. */
    static Map<SessionType, RecordingSession2> export(Activity session, SessionType... chosen) throws Exception {
        ExportImportTest.menu(session, "Export");
        Activity queue = ExportQueueTest.queueFormats(AppStart.next(session), chosen);
        ExportQueue items = ExportQueueTest.queue(queue).queue;
        tap(queue, R.id.start_button);
        waitFor(() -> items.items.stream().allMatch(RecordingSession2::isDone));
        Map<SessionType, RecordingSession2> done = new EnumMap<>(SessionType.class);
        for (RecordingSession2 item : items.items) {
            done.put(item.getFormat(), item);
        }
        return done;
    }

    static List<String[]> rows(String text, String header) {
        List<String[]> rows = new ArrayList<>();
        String[] lines = text.split("\r?\n");
        for (int i = java.util.Arrays.asList(lines).indexOf(header) + 1; i > 0 && i < lines.length; i++) {
            rows.add(lines[i].split(",", -1));
        }
        return rows;
    }

    @Test
    public void aDriveOfThreeLapsIsExportedWithItsSamplesAndLapsInEachFormat() throws Exception {
        Activity session = LapTimingTest.importDrive(25, 28, 24);
        List<Lap> laps = LapTimingTest.laps(session);
        SessionsTest.idle();
        Map<SessionType, RecordingSession2> done = export(session, SessionType.SessionCsvVersion1,
                SessionType.SessionCsvVersion2, SessionType.SessionVbo, SessionType.SessionNmea,
                SessionType.SessionOdsLapList, SessionType.SessionSlkLapList);
        String drive = LapTimingTest.drive(25, 28, 24);
        int fixes = drive.split("GPRMC").length - 1;

        // CSV v1: a row a fix, the lap's number on each, and a row at each line crossed (its time
        // of day) with the line's name in quotes, at the times of the laps' edges
        String csv1 = ExportQueueTest.text(done.get(SessionType.SessionCsvVersion1));
        List<String> crossings = new ArrayList<>();
        for (String[] row : rows(csv1, csv1.split("\r?\n")[12])) {
            if (!row[18].isEmpty()) crossings.add(row[0] + "|" + row[18] + "|" + row[1]);
        }
        List<String> edges = new ArrayList<>();
        for (Lap lap : laps) {
            edges.add(String.format(java.util.Locale.US, "%d|\"Start/finish\"|%.3f", lap.order, 36000 + lap.start.offsetX));
            for (Edge split : lap.splits) {
                edges.add(String.format(java.util.Locale.US, "%d|\"Split\"|%.3f", lap.order, 36000 + split.offsetX));
            }
        }
        // the open lap that the last lap's end starts
        edges.add(String.format(java.util.Locale.US, "3|\"Start/finish\"|%.3f", 36000 + laps.get(2).end.offsetX));
        assertEquals(edges, crossings);
        assertTrue(csv1, csv1.contains("\n0,36005.000,124.878,0.124878,9,48.1000133,11.5003350,25.00,"));

        // CSV v2: the rows of each lap lie between its start and end (epoch seconds)
        String csv2 = ExportQueueTest.text(done.get(SessionType.SessionCsvVersion2));
        long origin = laps.get(0).owner.session.startTimestamp;
        for (String[] row : rows(csv2, csv2.split("\r?\n")[12])) {
            if (row[2].isEmpty()) continue;
            int lap = Integer.parseInt(row[2]);
            double time = Double.parseDouble(row[0]) - origin / 1000.0;
            double start = lap < 3 ? laps.get(lap).start.offsetX : laps.get(2).end.offsetX;
            assertTrue(row[0], time > start - 0.001 && (lap == 3 || time < laps.get(lap).end.offsetX + 1));
        }

        // VBO: ten rows a second and the track's start line
        String vbo = ExportQueueTest.text(done.get(SessionType.SessionVbo));
        assertTrue(vbo, vbo.contains("[laptiming]\r\nStart   -690.000000 +2886.000000"));
        int data = vbo.substring(vbo.indexOf("[data]")).split("\r\n").length - 1;
        assertEquals(laps.get(0).owner.getDistance() * 10, data, 1.0);

        // NMEA: the fixes again, with their course and height, and a fix at each line crossed
        // between two fixes (all but the first start, which falls on a fix)
        String nmea = ExportQueueTest.text(done.get(SessionType.SessionNmea));
        assertEquals(fixes - 1 + edges.size() - 1, nmea.split("GPRMC").length - 1);
        assertTrue(nmea, nmea.startsWith("$GPRMC,100001.00,A,4806.0075,N,01129.9408,E,48.60,0.0,010626,,,A*51\r\n"
                + "$GPGGA,100001.00,4806.0075,N,01129.9408,E,1,09,,500.0,M,,M,,"));

        // the lap lists: the lap times of the lap table
        String slk = ExportQueueTest.text(done.get(SessionType.SessionSlkLapList));
        assertTrue(slk, slk.contains("C;Y12;X1;K\"0\"") && slk.contains("C;Y12;X2;K\"50.27\"") && slk.contains("K\"44.96\"")
                && slk.contains("K\"52.23\""));
        String ods = entry(done.get(SessionType.SessionOdsLapList).getFile(), "content.xml");
        assertTrue(ods, ods.contains("50.27") && ods.contains("44.96") && ods.contains("52.23"));
    }

    @Test
    public void aSessionExportedAsTheAppsOwnFileIsImportedAgainWithItsLaps() throws Exception {
        Activity session = LapTimingTest.importDrive(25, 28, 24);
        List<Lap> laps = LapTimingTest.laps(session);
        SessionsTest.idle();
        java.io.File rcz = export(session, SessionType.SessionRcz).get(SessionType.SessionRcz).getFile();
        // the session's records go in the archive as the store's one persistent channel
        assertEquals(new String(Files.readAllBytes(new java.io.File(laps.get(0).owner.session.directory,
                "channel2_records.bin").toPath()), "UTF-8"), entry(rcz, "channel2_100_2147483647_1"));
        Activity opened = ExportQueueTest.importBack(rcz);
        List<Lap> again = LapTimingTest.laps(opened);
        assertTrue(!again.get(0).owner.session.directory.equals(laps.get(0).owner.session.directory));
        for (int lap = 0; lap < 3; lap++) {
            assertEquals(laps.get(lap).start.offsetX, again.get(lap).start.offsetX, 1e-6);
            assertEquals(laps.get(lap).getElapsedTime(), again.get(lap).getElapsedTime(), 1e-6);
        }
    }

    /** Imports the picked file of the Downloads folder in the format; gives the session screen the import opens. */
    static Activity importFile(String name, ImportManager.ImportFormat expected) throws Exception {
        return importFile(ExportImportTest.importScreen(), name, expected);
    }

    static Activity importFile(com.valrinia.app.ui.importing.ImportActivity screen, String name,
            ImportManager.ImportFormat expected) throws Exception {
        ExportImportTest.pickDownload(screen, name);
        assertEquals(expected, ExportImportTest.format(screen));
        tap(screen, R.id.start_button);
        waitFor(screen::isFinishing);
        return AppStart.next(screen);
    }

    static TrackSession track(Activity session) {
        return ((SessionPresenter) ((BaseActivity<?>) session).presenter).session.getTracks(true, true, true, true).get(0);
    }

    @Test
    public void aLoggersRunFileBecomesASessionWithItsPositions() throws Exception {
        Files.write(new java.io.File(ExportImportTest.downloads(), "drive.run").toPath(),
                app.devices.Dl1Logger.log(48.1, 11.5, 2.5, 600));
        Activity session = importFile("drive.run", ImportManager.ImportFormat.DL1);
        TrackSession track = track(session);
        // a minute northwards at 25 m/s from 48.1 N 11.5 E; the decoder starts after five good
        // messages, so the session with the second second
        assertEquals(100, track.threshold);
        assertEquals(59.0, track.getDistance(), 0.5);
        assertEquals(25.0 * track.getDistance(), track.stats.values.getDouble(3), 5.0);
        assertEquals(48.1 + 25.0 / 111195, track.stats.values.getDouble(5) / 6e6, 1e-6);
        assertEquals(11.5, track.stats.values.getDouble(6) / 6e6, 1e-6);
    }

    /** The drive round the ring (one fix a second from 10:00 on 1 June 2026) as an action camera's FIT data. */
    static void fitDrive(java.io.File file, double... speeds) throws Exception {
        com.garmin.fit.FileEncoder encoder = new com.garmin.fit.FileEncoder(file, com.garmin.fit.Fit.ProtocolVersion.V2_0);
        com.garmin.fit.FileIdMesg id = new com.garmin.fit.FileIdMesg();
        id.setType(com.garmin.fit.File.ACTIVITY);
        encoder.write(id);
        // the camera's own clock starts at 0; the correlation names its UTC time
        com.garmin.fit.TimestampCorrelationMesg correlation = new com.garmin.fit.TimestampCorrelationMesg();
        correlation.setTimestamp(new com.garmin.fit.DateTime((1780308000000L - 631065600000L) / 1000));
        correlation.setSystemTimestamp(new com.garmin.fit.DateTime(0L));
        encoder.write(correlation);
        double angle = -0.5;
        for (int second = 0; angle < 2 * Math.PI * speeds.length + 0.5; second++) {
            int lap = Math.max(0, Math.min(speeds.length - 1, (int) Math.floor(angle / (2 * Math.PI))));
            double[] at = LapTimingTest.onRing(angle);
            com.garmin.fit.GpsMetadataMesg fix = new com.garmin.fit.GpsMetadataMesg();
            fix.setTimestamp(new com.garmin.fit.DateTime((long) second));
            fix.setTimestampMs(0);
            fix.setPositionLat((int) Math.round(at[0] * (1L << 31) / 180));
            fix.setPositionLong((int) Math.round(at[1] * (1L << 31) / 180));
            fix.setEnhancedSpeed((float) speeds[lap]);
            fix.setEnhancedAltitude(500f);
            fix.setHeading((float) ((450 - Math.toDegrees(angle) % 360) % 360));
            encoder.write(fix);
            angle += speeds[lap] / LapTimingTest.RADIUS;
        }
        encoder.close();
    }

    @Test
    public void anActionCamerasFitDataBecomesASessionWithItsLaps() throws Exception {
        Files.write(new java.io.File(ExportImportTest.downloads(), "clip.mp4").toPath(), new byte[64]);
        fitDrive(new java.io.File(ExportImportTest.downloads(), "drive.fit"), 25, 28, 24);
        com.valrinia.app.ui.importing.ImportActivity screen = ExportImportTest.importScreen();
        ExportImportTest.pickDownload(screen, "clip.mp4");
        Thread.sleep(510);
        Activity session = importFile(screen, "drive.fit", ImportManager.ImportFormat.Fit);
        assertEquals(155.0, track(session).getDistance(), 1e-6);
        List<Lap> laps = LapTimingTest.laps(LapTimingTest.pickRing(session));
        assertEquals(2 * Math.PI * LapTimingTest.RADIUS / 28, laps.get(1).getElapsedTime(), 0.5);
    }

    /**
     * The drive round the ring as a camera's MP4 with a GPMF track ("GoPro MET"): a sample a second
     * holding ten GPS5 fixes, the first timed by GPSU, from 10:00 on 1 June 2026.
     */
    static byte[] gpmfDrive(double... speeds) throws Exception {
        List<byte[]> samples = new ArrayList<>();
        String name = "GPS (Lat., Long., Alt., 2D speed, 3D speed)";
        double angle = -0.5;
        for (int second = 0; angle < 2 * Math.PI * speeds.length + 0.5; second++) {
            java.nio.ByteBuffer fixes = java.nio.ByteBuffer.allocate(200);
            for (int i = 0; i < 10; i++) {
                int lap = Math.max(0, Math.min(speeds.length - 1, (int) Math.floor(angle / (2 * Math.PI))));
                double[] at = LapTimingTest.onRing(angle);
                fixes.putInt((int) Math.round(at[0] * 1e7)).putInt((int) Math.round(at[1] * 1e7)).putInt(500000)
                        .putInt((int) Math.round(speeds[lap] * 1000)).putInt((int) Math.round(speeds[lap] * 100));
                angle += speeds[lap] / LapTimingTest.RADIUS / 10;
            }
            byte[] stream = VideoTest.concat(VideoTest.klv("TICK", 'L', 4, 1, VideoTest.ints(second * 1000)),
                    VideoTest.klv("GPSU", 'U', 16, 1, String.format(java.util.Locale.US, "26060110%02d%02d.000",
                            second / 60, second % 60).getBytes("US-ASCII")),
                    VideoTest.klv("GPSF", 'L', 4, 1, VideoTest.ints(3)), VideoTest.klv("GPSP", 'S', 2, 1, new byte[] {0, 100}),
                    VideoTest.klv("STNM", 'c', name.length(), 1, name.getBytes("US-ASCII")),
                    VideoTest.klv("SCAL", 'l', 4, 5, VideoTest.ints(10000000, 10000000, 1000, 1000, 100)),
                    VideoTest.klv("GPS5", 'l', 20, 10, fixes.array()));
            samples.add(VideoTest.klvNest("DEVC", VideoTest.concat(VideoTest.klv("TICK", 'L', 4, 1,
                    VideoTest.ints(second * 1000)), VideoTest.klvNest("STRM", stream))));
        }
        return VideoTest.movie("mhlrmeta", "GoPro MET", null, samples.toArray(new byte[0][]));
    }

    @Test
    public void aCamerasVideoWithAGpmfTrackBecomesASessionWithItsLaps() throws Exception {
        Files.write(new java.io.File(ExportImportTest.downloads(), "GOPR0001.MP4").toPath(), gpmfDrive(25, 28, 24));
        Activity session = importFile("GOPR0001.MP4", ImportManager.ImportFormat.Gpmf);
        // all of the track's samples: the time-to-sample table's one entry covers them all
        assertEquals(155.0, track(session).getDistance(), 0.1);
        List<Lap> laps = LapTimingTest.laps(LapTimingTest.pickRing(session));
        assertEquals(2 * Math.PI * LapTimingTest.RADIUS / 28, laps.get(1).getElapsedTime(), 0.5);
    }

    @Test
    public void theLinkedVideoFollowsTheGraphAndKeepsItsSyncPoint() throws Exception {
        Files.write(new java.io.File(ExportImportTest.downloads(), "GOPR0001.MP4").toPath(), gpmfDrive(25, 28, 24));
        Activity session = importFile("GOPR0001.MP4", ImportManager.ImportFormat.Gpmf);
        // the camera's movie in the app's video folder (its picture here a sound track, which the player plays)
        java.io.File clip = VideoTest.video("GOPR0001.MP4");
        VideoTest.write(clip, VideoTest.audioMovie(155));
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "155000");
        Thread.sleep(510);
        session.findViewById(R.id.videos_circle).performClick();
        VideoTest.idle();
        Activity videos = AppStart.next(session);
        VideoTest.idle();
        Thread.sleep(510);
        VideoTest.row(videos.findViewById(R.id.list), 1).performClick();
        Activity analysis = AppStart.next(videos);
        VideoTest.idle();
        VideoFragment pane = (VideoFragment) analysis.getFragmentManager().findFragmentById(R.id.video_container);
        VideoPlayerController player = (VideoPlayerController) pane.presenter.player;
        // the graph's cursor 30 s into the session: the video, which starts with it, is played from 30 s
        pane.presenter.session.position = 30;
        pane.presenter.session.post(Chart.SessionEvent.GraphMoving);
        VideoTest.awaitLoaded(player);
        assertEquals(30000, player.exoPlayer.getCurrentPosition());
        // the sync point set 50 ms later (the sync menu's +50 ms), and the sync mode left
        analysis.findViewById(R.id.link_intact_button).performClick();
        new SpeedAdjustAction(pane.presenter, true, true).execute(null);
        pane.actionMode.finish();
        // kept with the session: the video starts 50 ms after it when it is read again
        RecordingSession saved = AppSingleton.getInstance().getFileHelper().helper
                .openSession(ExportImportTest.sessionsDir().listFiles()[0].getAbsolutePath());
        assertEquals(1780308000050L, saved.getLastTrack().session.videosByName.get("GOPR0001.MP4").startTimestamp);
    }

    @Test
    @Config(shadows = {FrameHost.Movies.class, FrameHost.Textures.class, FrameHost.Surfaces.class, FrameHost.Codecs.class,
            FrameHost.Egl.class, FrameHost.EglExt.class})
    public void aLinkedVideoIsExportedWithTheDataOverlaidOnEachFrame() throws Exception {
        Files.write(new java.io.File(ExportImportTest.downloads(), "GOPR0001.MP4").toPath(), gpmfDrive(25, 28, 24));
        Activity session = importFile("GOPR0001.MP4", ImportManager.ImportFormat.Gpmf);
        // the camera's movie in the app's video folder: 2 s of 320x240
        java.io.File clip = VideoTest.video("GOPR0001.MP4");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        FrameHost.movies.put(clip.getAbsolutePath(), new int[] {60, 320, 240});
        FrameHost.Surfaces.posts = 0;
        RecordingSession2 video = export(session, SessionType.SessionOverlaidVideo).get(SessionType.SessionOverlaidVideo);
        // a frame each 30th of a second of the clip, and its last picture at its end, each with the
        // overlay drawn on it (the encoder's frames hold their presentation times)
        assertEquals(ExportBase.ExportStatus.Ok, video.getResult());
        java.nio.ByteBuffer frames = java.nio.ByteBuffer.wrap(Files.readAllBytes(video.getFile().toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals(61 * 8, frames.remaining());
        for (int frame = 0; frame <= 60; frame++) {
            assertEquals(frame * 1000000L / 30, frames.getLong());
        }
        assertEquals(61, FrameHost.Surfaces.posts);
    }

    /** Starts the import of the picked file, which ends in the import's error dialog and keeps no session. */
    static void importFails(String name, ImportManager.ImportFormat expected) throws Exception {
        com.valrinia.app.ui.importing.ImportActivity screen = ExportImportTest.importScreen();
        ExportImportTest.pickDownload(screen, name);
        assertEquals(expected, ExportImportTest.format(screen));
        tap(screen, R.id.start_button);
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertTrue(!screen.isFinishing());
        assertEquals(0, ExportImportTest.sessionsDir().list().length);
    }

    @Test
    public void aRunFileTooShortForASessionEndsInTheImportError() throws Exception {
        // a tenth of a second: the time, a time stamp and a position; the decoder waits for five
        // good messages, and a session needs a duration
        Files.write(new java.io.File(ExportImportTest.downloads(), "short.run").toPath(),
                app.devices.Dl1Logger.log(48.1, 11.5, 2.5, 1));
        importFails("short.run", ImportManager.ImportFormat.DL1);
    }

    @Test
    public void aMovieWithoutAGpmfTrackGivesNoSession() throws Exception {
        Files.write(new java.io.File(ExportImportTest.downloads(), "GOPR0002.MP4").toPath(), VideoTest.audioMovie(2));
        importFails("GOPR0002.MP4", ImportManager.ImportFormat.Gpmf);
    }

    @Test
    public void aFitGpsMessageIsAFixAtItsCorrelatedTime() throws Exception {
        List<RecordBuffer> records = new ArrayList<>();
        TelemetryDecoder decoder = new TelemetryDecoder(AppSingleton.getInstance().getFileHelper(), new java.util.HashMap<>(),
                new SelectionListener() {
                    @Override
                    public void onSelectionChanged(int number, java.util.Set<Integer> sensors) {
                    }

                    @Override
                    public void onResult(RecordBuffer buffer) {
                        records.add(buffer);
                    }

                    @Override
                    public void onFailure(MessageEvent exception) {
                    }
                });
        // the camera's clock 0 is 10:00:00 on 1 June 2026; the fix is 2.5 s on it
        com.garmin.fit.TimestampCorrelationMesg correlation = new com.garmin.fit.TimestampCorrelationMesg();
        correlation.setTimestamp(new com.garmin.fit.DateTime((1780308000000L - 631065600000L) / 1000));
        correlation.setSystemTimestamp(new com.garmin.fit.DateTime(0L));
        decoder.onMesg(correlation);
        com.garmin.fit.GpsMetadataMesg fix = new com.garmin.fit.GpsMetadataMesg();
        fix.setTimestamp(new com.garmin.fit.DateTime(2L));
        fix.setTimestampMs(500);
        fix.setPositionLat(573851107);
        fix.setPositionLong(137197061);
        fix.setEnhancedSpeed(25f);
        fix.setEnhancedAltitude(500f);
        fix.setHeading(90f);
        decoder.onMesg(fix);
        // the GPS device's record: time, position in degrees times 6e6, speed, height, heading
        RecordBuffer expected = new RecordBuffer();
        expected.putInt(12, 1);
        expected.putInt(0, 100);
        expected.appendLong(1, 1780308002500L);
        expected.appendIntRange(3, (int) Math.round(573851107 * 180.0 / (1L << 31) * 6e6),
                (int) Math.round(137197061 * 180.0 / (1L << 31) * 6e6));
        expected.appendScaledDouble(4, 25.0);
        expected.appendScaledDouble(5, 500.0);
        expected.appendScaledDouble(6, 90.0);
        assertEquals(1, records.size());
        assertEquals(java.util.Arrays.toString(java.util.Arrays.copyOf(expected.bytes, expected.size)),
                java.util.Arrays.toString(java.util.Arrays.copyOf(records.get(0).bytes, records.get(0).size)));
    }
}
