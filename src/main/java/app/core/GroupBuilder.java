package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorts the library's tracks into groups: one per tag that a track carries, and for tracks with
 * no tag three generated groups by review status (one: reviewed, two: in review, three: the rest).
 */
public final class GroupBuilder {
    private final List<TrapLine> tracks;
    public final Map<Long, List<TrapLine>> tracksByTagId = new HashMap<>();
    public List<TrapLine> groupOne;
    public List<TrapLine> groupTwo;
    public List<TrapLine> groupThree;

    public GroupBuilder(List<TrapLine> tracks) {
        this.tracks = tracks;
    }

    public void build() {
        tracksByTagId.clear();
        groupOne = new ArrayList<>();
        groupTwo = new ArrayList<>();
        groupThree = new ArrayList<>();
        for (TrapLine track : tracks) {
            if (track.tags != null && !track.tags.isEmpty()) {
                for (Long tagId : track.tags) {
                    List<TrapLine> group = tracksByTagId.get(tagId);
                    if (group == null) {
                        group = new ArrayList<>();
                        tracksByTagId.put(tagId, group);
                    }
                    group.add(track);
                }
            } else if (track.reviewStatus == 2) {
                groupOne.add(track);
            } else if (track.reviewStatus == 1) {
                groupTwo.add(track);
            } else {
                groupThree.add(track);
            }
        }
    }
}
