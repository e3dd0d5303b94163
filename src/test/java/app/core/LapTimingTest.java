package app.core;

import static app.core.ExportImportTest.downloads;
import static app.core.ExportImportTest.format;
import static app.core.ExportImportTest.importScreen;
import static app.core.ExportImportTest.pickDownload;
import static app.core.ExportImportTest.screen;
import static app.core.ExportImportTest.tap;
import static app.core.ExportImportTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import com.android.internal.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import androidx.recyclerview.widget.RecyclerView;

import com.valrinia.app.ui.importing.ImportActivity;
import com.valrinia.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/**
 * The session engine: an NMEA log of three laps round a track of one's own is imported,
 * and the session that it becomes has its laps, sectors and best lap.
 */
@RunWith(RobolectricTestRunner.class)
public class LapTimingTest {
    /** The track "Ring": start/finish at 48.1 N 11.5 E heading east, a split 400 m north of it. */
    static final String TRACKS = "{\"trapLines\":[{\"id\":-1,\"localUuid\":\"u1\",\"name\":\"Ring\",\"traps\":["
            + "{\"name\":\"Start/finish\",\"type\":3,\"centerLatitude\":288600000,\"centerLongitude\":69000000,"
            + "\"bearing\":90000,\"width\":30000,\"uniDirectional\":true},"
            + "{\"name\":\"Split\",\"type\":4,\"orderValue\":1,\"centerLatitude\":288621585,"
            + "\"centerLongitude\":69000000,\"bearing\":270000,\"width\":30000}]}]}";
    static final double RADIUS = 200.0;

    @Before
    public void storage() throws Exception {
        ExportImportTest.prepareStorage();
        File tracks = new File(AppSingleton.getInstance().findPrimaryStorageDir().getJsonDir(), "tracks.json");
        tracks.getParentFile().mkdirs();
        Files.write(tracks.toPath(), TRACKS.getBytes("UTF-8"));
        AppSingleton.getInstance().getFileHelper().listeners.load(tracks);
    }

    static String sentence(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format(Locale.US, "$%s*%02X\r\n", body, sum);
    }

    static String coordinate(double degrees, int width) {
        double value = Math.abs(degrees);
        int whole = (int) value;
        return String.format(Locale.US, "%0" + width + "d%07.4f", whole, (value - whole) * 60);
    }

    /**
     * A drive round a circle of 200 m whose south point is the start/finish line, one fix a
     * second from half a radian before it, at the given speed (m/s) per lap.
     */
    static String drive(double... speeds) {
        StringBuilder out = new StringBuilder();
        double angle = -0.5;
        for (int second = 0; angle < 2 * Math.PI * speeds.length + 0.5; second++) {
            int lap = Math.max(0, Math.min(speeds.length - 1, (int) Math.floor(angle / (2 * Math.PI))));
            double lat = onRing(angle)[0];
            double lon = onRing(angle)[1];
            String time = String.format(Locale.US, "%02d%02d%02d.00", 10 + second / 3600, second / 60 % 60, second % 60);
            String position = coordinate(lat, 2) + ",N," + coordinate(lon, 3) + ",E";
            out.append(sentence("GPRMC," + time + ",A," + position + "," + String.format(Locale.US, "%.1f", speeds[lap] / 0.514444)
                    + ",0.0,010626,,,A"));
            out.append(sentence("GPGGA," + time + "," + position + ",1,09,0.9,500.0,M,47.0,M,,"));
            angle += speeds[lap] / RADIUS;
        }
        return out.toString();
    }

    /** The point of the circle at the angle (radians, 0 at the start/finish line): latitude, longitude. */
    static double[] onRing(double angle) {
        return new double[] {48.1 + RADIUS * (1 - Math.cos(angle)) / 111195.0,
                11.5 + RADIUS * Math.sin(angle) / (111195.0 * Math.cos(Math.toRadians(48.1)))};
    }

    /** Imports the drive as an NMEA log; gives the session screen that the import opens. */
    static Activity importDrive(double... speeds) throws Exception {
        Files.write(new File(downloads(), "ring.nmea").toPath(), drive(speeds).getBytes("UTF-8"));
        ImportActivity screen = importScreen();
        pickDownload(screen, "ring.nmea");
        assertEquals(ImportManager.ImportFormat.Nmea0183, format(screen));
        tap(screen, R.id.start_button);
        waitFor(screen::isFinishing);
        return pickRing(AppStart.next(screen));
    }

    /** Picks the track "Ring" for an imported session from its track circle. */
    static Activity pickRing(Activity session) throws Exception {
        // no track is known of an imported session: its track circle opens the list to pick it from
        Thread.sleep(510);
        session.findViewById(R.id.track_circle).performClick();
        Activity list = AppStart.next(session);
        ViewPager pager = list.findViewById(R.id.track_list_viewpager);
        for (int tab = 0; !screen(list).contains("Ring"); tab++) {
            pager.setCurrentItem(tab);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView tracks = list.getFragmentManager().findFragmentByTag("live:page:" + R.id.track_list_viewpager
                + ":" + pager.getCurrentItem()).getView().findViewById(R.id.list);
        Thread.sleep(510);
        tracks.getChildAt(0).performClick();
        assertTrue(list.isFinishing());
        shadowOf(session).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return session;
    }

    static List<Lap> laps(Activity session) throws Exception {
        RecordingSession recording = ((SessionPresenter) ((BaseActivity<?>) session).presenter).session;
        waitFor(() -> recording.state.getLaps(true, false, false).size() == 3);
        return recording.state.getLaps(true, false, false);
    }

    /**
     * The texts of the lap table's rows as it draws them, with the values that its cells load in
     * the background, cells parted by '|'.
     */
    static List<String> lapTable(Activity session) throws InterruptedException {
        LapTimesTable table = ((SessionPresenter) ((BaseActivity<?>) session).presenter).lapView;
        StringBuilder[][] texts = new StringBuilder[table.getRowCount()][table.getColumnCount()];
        for (int row = 0; row < texts.length; row++) {
            for (int column = 0; column < texts[row].length; column++) {
                table.drawCell(cell(texts[row][column] = new StringBuilder(), new Object[2]), column, row);
            }
        }
        SessionsTest.idle();
        List<String> rows = new java.util.ArrayList<>();
        for (StringBuilder[] row : texts) {
            rows.add(String.join("|", row) + "|");
        }
        return rows;
    }

    /** A cell for the lap table to draw: its texts go to text, its payload and click listener to kept. */
    static TableCell cell(StringBuilder text, Object[] kept) {
        return (TableCell) java.lang.reflect.Proxy.newProxyInstance(TableCell.class.getClassLoader(),
                new Class<?>[] {TableCell.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setText") && args[0] != null) text.append(args[0]);
                    if (method.getName().equals("setPayload")) kept[0] = args[0];
                    if (method.getName().equals("getPayload")) return kept[0];
                    if (method.getName().equals("setClickListener")) kept[1] = args[0];
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    /** The last tile of the session screen, laid out whole, with that text (lap rows come last). */
    static View tile(Activity session, String text) {
        View screen = session.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1000, 4000);
        List<View> found = new java.util.ArrayList<>();
        collect(screen, text, found);
        return found.get(found.size() - 1);
    }

    /** The tile of the session screen with that text (a lap number) tapped: the lap's menu. */
    static Menu lapMenu(Activity session, String text) {
        tile(session, text).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    private static void collect(View view, String text, List<View> found) {
        if (view instanceof TileView && text.equals(((TileView) view).drawer.primaryText)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    @Test
    public void anImportedDriveBecomesASessionOfItsTrackWithItsLapsAndBestLap() throws Exception {
        Activity session = importDrive(25, 28, 24);
        List<Lap> laps = laps(session);
        double circumference = 2 * Math.PI * RADIUS;
        assertEquals(circumference / 25, laps.get(0).getElapsedTime(), 0.5);
        assertEquals(circumference, laps.get(1).getElapsedPosition(), 5.0);
        // the split is half way round: its time is the first sector's
        assertEquals(Math.PI * RADIUS / 28, laps.get(1).splits.get(0).offsetX - laps.get(1).start.offsetX, 0.5);
        shadowOf(Looper.getMainLooper()).idle();
        // the lap of the best sectors, then lap, time, difference to the best lap, ...; the lap still
        // running when the drive ended last
        List<String> table = lapTable(session);
        assertTrue(table.toString(), table.get(1).startsWith("|44.96|+0.00|"));
        assertTrue(table.toString(), table.get(3).startsWith("0|50.27|+5.31|"));
        assertTrue(table.toString(), table.get(4).startsWith("1|44.96|+0.00|"));
        assertTrue(table.toString(), table.get(5).startsWith("2|52.23|+7.27|"));
        assertTrue(table.toString(), table.get(6).startsWith("3|*|*|"));
        // the sectors page, chosen on the spinner above the table: the time from the start/finish
        // line to the split and on to the line
        Spinner displayMode = session.findViewById(R.id.display_mode_spinner);
        displayMode.setSelection(1);
        SessionsTest.idle();
        assertEquals(1, displayMode.getSelectedItemPosition());
        table = lapTable(session);
        assertTrue(table.toString(), table.get(4).startsWith("1|44.96|+0.00|22.52|22.44|"));

        // the session list names its track and its best lap
        List<String> rows = SessionsTest.rows(SessionsTest.sessionList().get());
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("|Ring|6/1/26|Ring, best lap 0:44.96 of 3 laps|3.952"));
    }

    @Test
    public void aSectorTappedInTheLapTableOpensItsAnalysisBetweenItsTwoPasses() throws Exception {
        Activity session = importDrive(25, 28, 24);
        Lap lap = laps(session).get(1);
        Spinner displayMode = session.findViewById(R.id.display_mode_spinner);
        displayMode.setSelection(1);
        SessionsTest.idle();
        // lap 1's second sector, from the split to the line, drawn and tapped
        Object[] kept = new Object[2];
        TableCell drawn = cell(new StringBuilder(), kept);
        ((SessionPresenter) ((BaseActivity<?>) session).presenter).lapView.drawCell(drawn, 4, 4);
        ((TableCell.ClickListener) kept[1]).onClick(drawn, null);
        AnalysisPresenter analysis = SessionAnalysisTest.presenterOf(SessionsTest.open(session).get());
        assertEquals(ChartMode.Sector, analysis.chartMode);
        assertEquals(lap.splits.get(0).offsetX, analysis.chart.startAnchor.offsetX, 0.0);
        assertEquals(lap.end.offsetX, analysis.chart.endAnchor.offsetX, 0.0);
    }

    /** The text of a line of a header circle of the session screen (null while hidden). */
    static String circle(Activity session, int circle, int line) {
        TextView text = session.findViewById(circle).findViewById(line);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void theSessionScreensCirclesShowItsRouteTrackLapsAndBestLaps() throws Exception {
        importDrive(25, 28, 24);
        Activity session = SessionsTest.openRow(SessionsTest.sessionList().get(), 0).get();
        laps(session);
        SessionsTest.idle();
        // distance (km) and duration (min), their units in the hidden text table
        assertEquals("4 \n2 ", circle(session, R.id.route_circle, R.id.description_text));
        assertEquals("Ring", circle(session, R.id.track_circle, R.id.description_text));
        assertEquals("3", circle(session, R.id.laps_circle, R.id.big_text));
        assertEquals("0:44.96", circle(session, R.id.best_lap_circle, R.id.description_text));
        assertEquals("0:44.96", circle(session, R.id.optimal_lap_circle, R.id.description_text));
    }

    static void choose(Menu menu, String title) throws InterruptedException {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title) && menu.getItem(i).isVisible()) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                SessionsTest.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    @Test
    public void aLapMarkedInvalidLosesTheBestLapAndALapOfTheLapPickerBecomesTheReference() throws Exception {
        Activity session = importDrive(25, 28, 24);
        List<Lap> laps = laps(session);
        SessionsTest.idle();
        choose(lapMenu(session, "1"), "Mark invalid");
        // the invalid lap leaves the table (invalid laps are not shown) and the best lap is lap 0's
        assertTrue(laps.get(1).pending);
        List<String> table = lapTable(session);
        assertEquals(6, table.size());
        assertTrue(table.toString(), table.get(3).startsWith("0|50.27|+0.00|") && table.get(4).startsWith("2|52.23|+1.96|"));
        // the reference lap: the fastest lap of the session, picked in the lap picker
        session.findViewById(R.id.overflow_button).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu().getMenu(), "Add reference lap");
        // the picker lists the session's valid laps; the second becomes the reference
        assertEquals(2, pickLap(session, 1));
        // the reference lap heads the table; the differences are to it
        table = lapTable(session);
        assertTrue(table.toString(), table.get(1).startsWith("|52.23|+0.00|") && table.get(4).startsWith("0|50.27|-1.96|"));
    }

    /**
     * In the lap picker that the screen opened: taps the session, then the lap in that row, and
     * hands the pick back to the screen. Gives the number of laps listed.
     */
    static int pickLap(Activity screen, int row) throws Exception {
        Activity picker = SessionsTest.open(screen).get();
        RecyclerView list = picker.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        SessionsTest.idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        int laps = list.getChildCount();
        list.getChildAt(row).performClick();
        SessionsTest.idle();
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        SessionsTest.idle();
        return laps;
    }

    @Test
    public void aLapTimeOpensTheAnalysisWithTheLapsSpeedGraphAndRoute() throws Exception {
        Activity session = importDrive(25, 28, 24);
        List<Lap> laps = laps(session);
        SessionsTest.idle();
        Thread.sleep(510);
        tile(session, "44.96").performClick();
        Activity analysis = SessionsTest.open(session).get();
        SessionsTest.idle();
        Chart chart = SessionAnalysisTest.presenterOf(analysis).chart;
        assertTrue(chart.model == laps.get(1));
        assertEquals(laps.get(1).start.offsetX, chart.position, 0.01);
        // the graph: the speed of the GPS receiver along the time, 28 m/s in that lap
        SeriesData speed = chart.sessionState.scaleLayer.tiles.values().iterator().next();
        DataSeries times = speed.timeSeries;
        DataSeries values = speed.channels.get(4);
        int inLap = times.indexOf(false, chart.position + 5);
        assertEquals(28.0, values.values[inLap], 0.1);
        // the map: the route's positions, round the track
        SeriesData route = chart.sessionState.plotLayer.tiles.values().iterator().next();
        assertEquals(48.1, route.channels.get(44).values[inLap] / 6e6, 0.01);
        assertEquals(times.mLength, route.channels.get(45).mLength);
        // compared through the analysis menu with lap 0 (25 m/s), picked in the lap picker (its
        // session, then the lap)
        ((MenuBuilder) AppStart.optionsMenu(analysis)).performItemAction(AppStart.optionsMenu(analysis).getItem(0), 0);
        pickLap(analysis, 0);
        assertTrue(chart.hasSecondary());
        // the graph settings: comparison on, scaled along the distance, the time difference shown;
        // by distance, lap 1 (28 m/s) ends its lap 5.31 s ahead of lap 0
        Menu menu = AppStart.optionsMenu(analysis);
        ((MenuBuilder) menu).performItemAction(menu.getItem(menu.size() - 1), 0);
        SessionsTest.idle();
        RecyclerView settings = analysis.getFragmentManager().findFragmentById(R.id.settings_container).getView().findViewById(R.id.list);
        settings.measure(0, 0);
        settings.layout(0, 0, 1000, 10000);
        settingsRow(settings, "analysisComparisonEnabled").findViewById(R.id.enabled_checkbox).performClick();
        ((ViewGroup) settingsRow(settings, "analysisComparisonScalingPremium").findViewById(R.id.segmented_control)).getChildAt(0).performClick();
        settingsRow(settings, "0x80000016").findViewById(R.id.launch_button).performClick();
        SessionsTest.idle();
        speed = chart.sessionState.scaleLayer.tiles.values().iterator().next();
        int end = speed.timeSeries.indexOf(true, laps.get(1).end.offsetX);
        assertEquals(-5.31, speed.channels.get(0x80000016).values[end], 0.2);
    }

    /** The row of the graph settings for that setting, or for that channel (its id in hex). */
    static View settingsRow(RecyclerView settings, String id) {
        for (int i = 0; i < settings.getChildCount(); i++) {
            ListItem item = ((SettingsAdapter.SettingsViewHolder) settings.getChildViewHolder(settings.getChildAt(i))).item;
            if (item instanceof CheckboxSetting && ((CheckboxSetting) item).preference.getId().equals(id)
                    || item instanceof ChoiceItem && ((ChoiceItem) item).setting.getId().equals(id)
                    || item instanceof ChannelListItem && id.equals("0x" + Integer.toHexString(((ChannelListItem) item).channel.channelId))) {
                return settings.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** A fix of the phone's GPS (device 100) as its connection records it: time, position, speed. */
    static RecordBuffer fix(long time, double lat, double lon) {
        RecordBuffer record = new RecordBuffer();
        record.putInt(0, 100);
        record.putInt(12, 1);
        record.appendLong(1, time);
        record.appendIntRange(3, (int) Math.round(lat * 6e6), (int) Math.round(lon * 6e6));
        record.appendScaledDouble(4, 10.0);
        return record;
    }

    static TrapLine ring() {
        return AppSingleton.getInstance().getFileHelper().listeners.trapLines.byId.get(-1L);
    }

    /** Hands the store the start/finish line of the ring as lap timing does. */
    static void startFinish(CacheEntry store) {
        store.setMode(1);
        store.configure(100, ring().traps.get(0).createShape(DeviceInfo.TYPE_1, 1, ring().id, 0, false));
    }

    @Test
    public void theStoreTimesTheCrossingOfALineInItsDirectionAndReadsItsRecordsBackAfterClosing() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s");
        CacheEntry store = new TaskQueue().createCacheEntry();
        assertTrue(store.loadTrack(dir.getAbsolutePath() + File.separator, true));
        startFinish(store);
        // eastwards across the line (at 11.5 E) at one second a fix, 7.4 m a step: crossed 2.5 s in
        for (int i = 0; i < 6; i++) {
            store.computeRoute(fix(1780000000000L + i * 1000, 48.1, 11.5 - 0.00025 + i * 0.0001), true);
        }
        ItemList2 status = store.getStatus();
        assertEquals(1, status.items.size());
        assertEquals(2.5, status.items.get(0).record.findDouble(20), 0.01);
        assertEquals(ring().id, status.items.get(0).timestamp);
        // then back westwards: the line counts only in its direction
        store.computeRoute(fix(1780000006000L, 48.1, 11.4999), true);
        assertEquals(null, store.getStatus());
        RecordBuffer statistics = store.fetchRoute(100);
        store.close();

        CacheEntry again = new TaskQueue().createCacheEntry();
        assertTrue(again.loadTrack(dir.getAbsolutePath() + File.separator, false));
        assertEquals(6.0, again.fetchRoute(100).findDouble(2), 1e-9);
        assertEquals(statistics.findDouble(3), again.fetchRoute(100).findDouble(3), 1e-9);
        startFinish(again);
        assertEquals(2.5, again.getStatus().items.get(0).record.findDouble(20), 0.01);
    }

    @Test
    public void aDriveThatNeverCrossesTheLineHasNoLap() throws Exception {
        CacheEntry store = new TaskQueue().createCacheEntry();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "s");
        assertTrue(store.loadTrack(dir.getAbsolutePath() + File.separator, true));
        startFinish(store);
        // alongside the line, north of its 30 m
        for (int i = 0; i < 6; i++) {
            store.computeRoute(fix(1780000000000L + i * 1000, 48.1005, 11.5 - 0.00025 + i * 0.0001), true);
        }
        ItemList2 status = store.getStatus();
        assertTrue(status == null || status.items.isEmpty());
    }
}
