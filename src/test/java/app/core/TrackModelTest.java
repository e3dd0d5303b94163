package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules that the track screens rest on: the track store and its JSON form, where a line lies,
 * when a track is complete, and the widths of the width editor.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackModelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Trap trap(int type) {
        Trap trap = new Trap();
        trap.type = type;
        trap.centerLatitude = 48.1 * 6E06;
        trap.centerLongitude = 11.5 * 6E06;
        trap.bearing = 90000;
        trap.width = 30000;
        trap.updateBounds();
        return trap;
    }

    private static TrapLine line(String name, int... types) {
        TrapLine line = new TrapLine();
        line.mName = name;
        line.traps = new ArrayList<>();
        for (int type : types) {
            line.traps.add(trap(type));
        }
        return line;
    }

    @Test
    public void theStoreGivesLocalIdsBelowAllHeldAndKeepsItsTracksInItsFile() throws Exception {
        BaseClient client = AppSingleton.getInstance().getFileHelper();
        File file = new File(folder.getRoot(), "tracks.json");
        FileNameResolver store = new FileNameResolver(client);
        store.load(file);
        assertTrue(store.trapLines.byId.isEmpty());

        TrapLine home = line("Home", 3, 4);
        home.tags.add(5L);
        store.add(home);
        TrapLine kept = line("Kept");
        kept.id = -5;
        store.add(kept);
        TrapLine copy = line("Copy");
        store.add(copy);
        // local ids count down below every id held; each line gets its own uuid
        assertEquals(-1, home.id);
        assertEquals(-6, copy.id);
        assertNotNull(home.localUuid);
        assertFalse(home.localUuid.equals(copy.localUuid));

        store.save();
        assertTrue(file.exists());
        // nothing changed since: nothing is written
        assertTrue(file.delete());
        store.save();
        assertFalse(file.exists());
        store.modified = true;
        store.save();

        FileNameResolver again = new FileNameResolver(client);
        again.load(file);
        assertEquals(Arrays.asList(-1L, -5L, -6L), new ArrayList<>(again.trapLines.byId.keySet()));
        TrapLine read = again.trapLines.byUuid.get(home.localUuid);
        assertEquals("Home", read.mName);
        assertEquals(Arrays.asList(5L), new ArrayList<>(read.tags));
        assertTrue(Double.isNaN(read.centerLatitude));
        assertFalse(read.example);
        Trap line = read.traps.get(0);
        assertEquals(3, line.type);
        assertEquals(90000, line.bearing);
        // a line's ends are not written; reading works them out again
        assertEquals(home.traps.get(0).boundsX1, line.boundsX1, 1E-3);
        assertEquals(home.traps.get(0).boundsY2, line.boundsY2, 1E-3);
    }

    /** Metres between two points given in degrees times 6E06. */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1 / 6E06);
        double p2 = Math.toRadians(lat2 / 6E06);
        double dl = Math.toRadians((lon2 - lon1) / 6E06);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    @Test
    public void aLineSpansItsWidthAcrossItsBearing() {
        Trap north = trap(3);
        north.bearing = 0;
        north.width = 100000;
        north.updateBounds();
        // crossing northwards, the line runs east-west, its ends 100 m apart
        assertEquals(100.0, metres(north.boundsX1, north.boundsY1, north.boundsX2, north.boundsY2), 0.5);
        assertEquals(north.boundsX1, north.boundsX2, 1.0);
        assertEquals(north.centerLatitude, (north.boundsX1 + north.boundsX2) / 2, 1.0);

        Trap east = new Trap().copyFrom(north);
        east.bearing = 90000;
        east.updateBounds();
        assertEquals(east.boundsY1, east.boundsY2, 1.0);
        assertEquals(100.0, metres(east.boundsX1, east.boundsY1, east.boundsX2, east.boundsY2), 0.5);

        // a bearing below 0 is taken round once
        Trap west = new Trap();
        west.bearing = -90000;
        assertEquals(270000, new Trap().copyFrom(west).bearing);
    }

    @Test
    public void aTrackIsCompleteWithAStartAndAFinishButAnExampleNever() {
        assertTrue(line("", 3).isComplete());
        assertTrue(line("", 1, 4, 2).isComplete());
        assertTrue(line("", 5, 2).isComplete());
        assertFalse(line("", 1, 4).isComplete());
        assertFalse(line("", 2, 4).isComplete());
        assertFalse(new TrapLine().isComplete());
        TrapLine example = line("", 3);
        example.example = true;
        assertFalse(example.isComplete());
    }

    @Test
    public void theWidthEditorSnapsToItsTableOfWidths() {
        assertEquals(4, TrapEditorPresenter.getWidthIndex(40), 0);
        assertEquals(0, TrapEditorPresenter.getWidthIndex(20), 0);
        assertEquals(12, TrapEditorPresenter.getWidthIndex(600), 0);
        assertEquals(50, TrapEditorPresenter.getWidthAt(3.6f), 0);
        assertEquals(20, TrapEditorPresenter.getWidthAt(-1), 0);
        assertEquals(500, TrapEditorPresenter.getWidthAt(20), 0);
    }
}
