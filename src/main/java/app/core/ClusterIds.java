package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The gauge clusters (video overlays) a user can keep, by id: the overlay choice of the export
 * settings and of the overlay editor, and the overlay tracks of the video screen.
 */
public final class ClusterIds {
    private ClusterIds() {
    }

    public static List<Integer> listIds() {
        List<Integer> ids = new ArrayList<>();
        ids.add(100);
        ids.add(101);
        ids.add(102);
        return ids;
    }
}
