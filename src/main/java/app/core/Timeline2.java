/*
 * Splits a time range into clip occurrences per track and keeps the occurrence each track has
 * selected. buildSegments picks clips from program items. refresh filters the clips to a time
 * window, can pad it with day-long clips on both sides, sorts them by start, rebuilds every track
 * and then picks the current track. Each Track subtracts the shared clip list into its own
 * occurrences, and selectAt picks the occurrence under a given time, creating filler clips for
 * gaps. A clip with a parent derives its start from that parent as the parent's getEnd() plus its
 * length.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class Timeline2 {
    /**
     * Clips shared by all tracks, kept sorted by derived start after refresh.
     */
    public List<Clip> segments = new ArrayList<>();
    public TreeMap<Integer, Track> tracks = new TreeMap<>();
    public int currentIndex = 0;

    public Timeline2() {
        limit = Integer.MAX_VALUE;
        // Tracks 0, 1 and 2 always exist; getCurrentTrack falls back to track 0 when currentIndex
        // names no track.
        for (int layer = 0; layer < 3; layer++)
                tracks.put(layer, new Track(layer));
    }

    public int limit = Integer.MAX_VALUE;

    public final Track getCurrentTrack() {
        Track track = tracks.get(currentIndex);
        return track != null ? track : tracks.get(Integer.valueOf(0));
    }

    public final boolean isTrackUsable(int trackIndex) {
        return tracks.get(trackIndex) != null && tracks.get(trackIndex).hasSelectableSegment();
    }

    public static List<Clip> buildSegments(List<ProgramItem> programs, ProgramItem group, int limit, double time) {
        Set<Clip> orderedSet = new HashSet<>();
        Map<String, Clip> packageByChapter = new HashMap<>();
        for (ProgramItem program : programs) {
            boolean isCurrent = group != null && group.filename.equals(program.filename);
            // Only programs with a filename, a session index equal to limit, and that are either
            // current or linked become clips; a repeated filename keeps the last one.
            if (program.filename != null && program.session.index == limit && (isCurrent || program.isLinked))
                packageByChapter.put(program.filename, new Clip(program.filename,
                        program.videoChannelId, program.previousChapterFilename, program.getElapsedSeconds(),
                        program.isFlipped, program.isLinked, isCurrent));
        }
        // Active clips with a label are chained to the clip stored under that label, or to null
        // when no such filename was kept.
        for (Clip clp : packageByChapter.values())
            if (clp.label != null && clp.active)
                clp.parent = packageByChapter.get(clp.label);
        for (Clip clp : packageByChapter.values()) {
            // A clip is kept when it is locked, or when it is active and its derived start is a
            // number that lies before time; its whole parent chain is kept with it. Example: a
            // parent with getEnd() 100 and length 20 gives its child a start of 120, which is kept
            // for time 130.
            if (clp.locked || (clp.isActive() && !Double.isNaN(clp.parent != null ? clp.parent.getEnd() + clp.parent.length : clp.start)
                    && (clp.parent != null ? clp.parent.getEnd() + clp.parent.length : clp.start) < time))
                for (Clip next = clp; next != null; next = next.parent)
                    orderedSet.add(next);
        }
        // The set drops clips repeated across chains, and it leaves the result in no defined
        // order.
        return new ArrayList<>(orderedSet);
    }

    public final void refresh(List<Clip> clips, TrackSession trackSession, double startSeconds, double endSeconds, boolean addPadding) {
        segments.clear();
        // With null clips, segments stays empty and the tracks are not rebuilt, so they keep their
        // old occurrences.
        if (clips != null) {
            for (Clip clp : clips) {
                double clipEnd = new Occurrence(clp, clp.parent != null ? clp.parent.getEnd() + clp.parent.length : clp.start, clp.length, clp.lowEdge, clp.highEdge).getEnd();
                double clipStart = new Occurrence(clp, clp.parent != null ? clp.parent.getEnd() + clp.parent.length : clp.start, clp.length, clp.lowEdge, clp.highEdge).start;
                // Inactive clips are always kept, active ones only when they overlap the open
                // window. Example: with a window from 10 to 20, a clip from 5 to 12 stays, while
                // one ending exactly at 10 or with a NaN bound is dropped.
                if (!clp.isActive() || (!Double.isNaN(clipEnd) && clipEnd > startSeconds && !Double.isNaN(clipStart) && clipStart < endSeconds))
                    segments.add(clp);
            }
            if (addPadding) {
                // one day of padding before and after the requested range
                segments.add(new Clip(0, startSeconds - 86400.0D, 86400.0D, true, true));
                segments.add(new Clip(0, endSeconds, 86400.0D, true, true));
            }
            // Sorted before the tracks rebuild, so every track reads the clips in start order.
            Collections.sort(segments, (pair1, pair2) -> Double.compare(pair1.parent != null ? pair1.parent.getEnd() + pair1.parent.length: pair1.start,  pair2.parent != null ? pair2.parent.getEnd() + pair2.parent.length : pair2.start));
            for (Track track: tracks.values()) {
                track.rootSegment = null;
                track.rebuild(trackSession);
            }
            updateCurrentTrack();
        }
    }

    public final class Track {
        private Timeline2 owner;
        final int index;
        public final TreeMap<Double, Occurrence> segmentsByStart;
        public final List<Occurrence> segments;
        public Occurrence rootSegment;
        public Occurrence selectedSegment;

        public Track(int index) {
            owner = Timeline2.this;
            this.index = index;
            segmentsByStart = new TreeMap<>();
            segments = new ArrayList<>();
        }

        public final void rebuild(TrackSession trackSession) {
            // Records whether the old selection belonged to a locked, active series, so that the
            // matching new occurrence can be reselected after the lists are cleared.
            boolean flag = selectedSegment != null && selectedSegment.series.locked && selectedSegment.series.isActive();
            selectedSegment = null;
            segmentsByStart.clear();
            segments.clear();
            // Edges are computed for every clip of this layer or marked shared in a first pass,
            // before the second pass subtracts the whole clip list.
            for (Clip clp : owner.segments) {
                if (!(clp.layer != index && !clp.shared))
                    clp.computeEdges(trackSession);
            }
            for (Clip clp : owner.segments) {
                if (clp.layer != index && !clp.shared)
                    continue;
                if (clp.isActive()) {
                    for (Occurrence occurrence : clp.subtract(owner.segments)) {
                        // Zero-length pieces are not stored but can still become the selection; a
                        // repeated start replaces the map entry while the list keeps both.
                        if (occurrence.length > 0.0D) {
                            segmentsByStart.put(occurrence.start, occurrence);
                            segments.add(occurrence);
                        }
                        if (flag && occurrence.series.locked)
                            selectedSegment = occurrence;
                    }
                } else if (clp.parent == null) {
                    rootSegment = new Occurrence(clp, clp.parent != null ? clp.parent.getEnd() + clp.parent.length : clp.start, clp.length, clp.lowEdge, clp.highEdge);
                    selectedSegment = rootSegment;
                }
            }
            Collections.sort(segments, (a, b) -> Double.compare(a.start, b.start));
        }

        public final List<Occurrence> getPlayableSegments() {
            List<Occurrence> segs = new ArrayList<>();
            for (Occurrence segment : segments) {
                var locked = segment.series != null && segment.series.name != null && segment.series.stats.enabled;
                // Only occurrences of at least half a second of a video (not the padding) whose
                // series has enabled stats count as playable.
                if (locked && segment.length >= 0.5D)
                    segs.add(segment);
            }
            return segs;
        }

        /**
         * Returns true when the selection was set or cleared, and false when the current one was
         * kept.
         */
        public final boolean selectAt(double time) {
            boolean flag;
            if (Double.isNaN(time)) {
                selectedSegment = null;
                flag = true;
            } else {
                if (selectedSegment != null) {
                    if (selectedSegment.series != null && !selectedSegment.series.isActive())
                        return false;
                    if (selectedSegment.start <= time && selectedSegment.getEnd() > time)
                        return false;
                }
                if (rootSegment != null) {
                    selectedSegment = rootSegment;
                    flag = true;
                } else {
                    Map.Entry<Double, Occurrence> floor = segmentsByStart.floorEntry(time);
                    Map.Entry<Double, Occurrence> ceiling = segmentsByStart.ceilingEntry(time);
                    // With no occurrence starting at or before time, a one-day filler is placed to
                    // end at the next start, or a two-day filler starting at -86400 covers an
                    // empty track.
                    if (floor == null) {
                        if (ceiling != null) {
                            Clip clp = new Clip(index, ceiling.getValue().start - 86400.0, 86400.0D, true, false);
                            selectedSegment = new Occurrence(clp, clp.parent != null ? clp.parent.getEnd() + clp.parent.length : clp.start, clp.length, clp.lowEdge, clp.highEdge);
                        } else {
                            Clip clp = new Clip(index, -86400.0, 172800.0, true, false);
                            selectedSegment = new Occurrence(clp, clp.parent != null ? clp.parent.getEnd() + clp.parent.length : clp.start, clp.length, clp.lowEdge, clp.highEdge);
                        }
                    } else if (time >= floor.getValue().getEnd()) {
                        if (ceiling != null) {
                            Clip clp = new Clip(index, floor.getValue().getEnd(), ceiling.getValue().start - floor.getValue().getEnd(), true, false);
                            selectedSegment = new Occurrence(clp, clp.parent != null ? clp.parent.getEnd() + clp.parent.length : clp.start, clp.length, clp.lowEdge, clp.highEdge);
                        } else {
                            Clip clp = new Clip(index, floor.getValue().getEnd(), 86400.0D, true, false);
                            selectedSegment = new Occurrence(clp, clp.parent != null ? clp.parent.getEnd() + clp.parent.length : clp.start, clp.length, clp.lowEdge, clp.highEdge);
                        }
                    } else {
                        selectedSegment = floor.getValue();
                    }
                    flag = true;
                }
            }
            return flag;
        }

        /**
         * True when there is a root or any occurrence of a locked series; updateCurrentTrack
         * prefers such tracks.
         */
        final boolean hasRequiredSegment() {
            boolean flag;
            if (rootSegment == null) {
                flag = false;
                Iterator<Occurrence> iterator = segments.iterator();
                do {
                    if (!iterator.hasNext())
                        break;
                    Occurrence segment = iterator.next();
                    if (segment.series.locked) {
                        flag = true;
                        break;
                    }
                } while (true);
            } else {
                flag = true;
            }
            return flag;
        }

        /**
         * Like hasRequiredSegment, but counts only non-shared occurrences whose series has stats
         * enabled.
         */
        public final boolean hasSelectableSegment() {
            boolean flag;
            if (rootSegment == null) {
                flag = false;
                Iterator<Occurrence> iterator = segments.iterator();
                do {
                    if (!iterator.hasNext())
                        break;
                    Occurrence segment = iterator.next();
                    if (segment.series.shared)
                        continue;
                    var stat = segment.series != null && segment.series.stats.enabled;
                    if (stat) {
                        flag = true;
                        break;
                    }
                } while (true);
            } else {
                flag = true;
            }
            return flag;
        }
    }

    public final void updateCurrentTrack() {
        // An unusable current track moves to the first usable one in index order, and any track
        // with a required segment then overrides this, lowest index first. Example: with track 0
        // usable and track 2 holding a locked occurrence, currentIndex becomes 2.
        if (!isTrackUsable(currentIndex)) {
            for (Track track : tracks.values()) {
                if (isTrackUsable(track.index)) {
                    currentIndex = track.index;
                    break;
                }
            }
        }
        for (Track track : tracks.values()) {
            if (track.hasRequiredSegment()) {
                currentIndex = track.index;
                break;
            }
        }
    }

    public final void clearSelections() {
        // Only selections are dropped; roots and occurrences stay.
        for (Track track : tracks.values())
            track.selectedSegment = null;
    }
}
