/*
 * Keeps the summary of one recorded session and stores it as session.json in its directory. update
 * pulls statistics from a TrackStatistics recording, either through updateFromSource or when
 * fromRecording builds a copy. Each setter compares old and new values and sets dirty only on
 * change, and save writes only while dirty. The track is held as an id plus a local uuid and
 * resolved through the manager's trap line tables. The first position's address comes
 * asynchronously from the manager's geocoder. load attaches manager, directory and readOnly after
 * reading, and the nested reader and writer define the file's keys.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session3 {

    /**
     * Receives the current trackId each time setTrackId runs, through TrackIdNotifier.
     */
    public interface TrackIdListener {
        void onTrackId(long trackId);
    }

    public long bestLaptime;
    public String description;
    public String directory;
    private long optimalLaptime;
    public String driverName;
    public Date firstTimestamp;
    public long lengthDistance;
    public long lengthTime;
    public int lapCount;
    public Date timeCreated;
    public long storageUsage;
    public String title;
    long trackId;
    private Date latestTimestamp;
    /**
     * Lap timing taken from the recording in fromRecording. Only the writer uses it, to add the
     * laps array, and it stays null for sessions that were created or loaded.
     */
    private Session timing;
    public boolean readOnly;
    public String firstPositionAddress;
    /**
     * Set by the setters and by update whenever a saved value changes; only save clears it.
     */
    public boolean dirty;
    private BaseClient manager;
    /**
     * True once the session has been read from a file or written to one. After that, save no
     * longer waits for a recorded distance.
     */
    boolean persisted;
    private String trackLocalUuid;
    private String trackName;
    /**
     * Source read by updateFromSource. When it is null, that method does nothing and save skips
     * its distance check.
     */
    TrackStatistics recording;
    final WeakList<TrackIdListener> trackIdListeners = new WeakList<>();
    public List<SessionInfo> referenceLaps = new ArrayList<>();
    /**
     * Set after a request is subscribed, and cleared in that request's callback whatever the
     * result.
     */
    private boolean reverseGeocodingPending;
    double firstPositionLatitude;
    double firstPositionLongitude;
    /**
     * Counts requests started, not failures. It is saved and loaded, so the limit holds across
     * reloads of the same session.
     */
    private int firstPositionReverseGeocodingTries;

    /**
     * Used by Session3Reader. The manager and directory stay null until load fills them in.
     */
    Session3() {
        this(null, null, false);
    }

    private Session3(BaseClient manager, String directory, boolean readOnly) {
        this.manager = manager;
        this.directory = directory;
        reverseGeocodingPending = false;
        dirty = false;
        this.readOnly = readOnly;
        timeCreated = null;
        // Long.MAX_VALUE, Integer.MAX_VALUE and NaN mark values that are not known yet
        trackId = Long.MAX_VALUE;
        bestLaptime = Long.MAX_VALUE;
        optimalLaptime = Long.MAX_VALUE;
        lapCount = Integer.MAX_VALUE;
        lengthDistance = Long.MAX_VALUE;
        lengthTime = Long.MAX_VALUE;
        storageUsage = Long.MAX_VALUE;
        firstPositionLatitude = Double.NaN;
        firstPositionLongitude = Double.NaN;
        firstPositionReverseGeocodingTries = 0;
    }

    /**
     * A new session starts dirty, so its first save writes it as soon as the other save conditions
     * hold.
     */
    public static Session3 create(BaseClient manager, String directory) {
        Session3 session = new Session3(manager, directory, false);
        session.dirty = true;
        return session;
    }

    /**
     * Copies the descriptive fields and the track from source, takes all statistics from
     * recording, and keeps the recording's lap timing for the writer. The directory is left null,
     * so save does nothing until one is set.
     */
    public static Session3 fromRecording(Session3 source, TrackStatistics recording) {
        Session3 session = new Session3(source.manager, null, false);
        session.timeCreated = source.timeCreated;
        session.title = source.title;
        session.description = source.description;
        session.driverName = source.driverName;
        session.trackId = source.trackId;
        session.trackName = source.getTrackName();
        Session timing = recording.getLocation();
        session.update(recording, timing);
        session.timing = timing;
        // the address is only valid for the same first position
        if (session.firstPositionLatitude == source.firstPositionLatitude
                && session.firstPositionLongitude == source.firstPositionLongitude) {
            session.firstPositionAddress = source.firstPositionAddress;
            session.firstPositionReverseGeocodingTries = source.firstPositionReverseGeocodingTries;
        }
        return session;
    }

    /**
     * Refreshes the statistics from recording. If timeCreated is still unknown, it is taken from
     * the recording's start time, and a start time of Long.MAX_VALUE leaves it null.
     */
    public final void updateFromSource() {
        if (recording != null) {
            update(recording, recording.getLocation());
            if (timeCreated == null) {
                long first = recording.getStartTime();
                if (first != Long.MAX_VALUE) {
                    Date date = new Date(first);
                    if (!date.equals(timeCreated)) {
                        timeCreated = date;
                        dirty = true;
                    }
                }
            }
        }
    }

    /**
     * Recomputes every cached statistic from the recording and its lap timing. Each field is
     * replaced, and dirty set, only when the new value differs, so repeated calls with unchanged
     * data leave the session clean.
     */
    private void update(TrackStatistics recording, Session timing) {
        int count = timing.countFinished();
        if (lapCount != count) {
            lapCount = count;
            dirty = true;
        }
        Lap bestLap;
        // The best lap is cached in timing.lastLap, so findBestLapAfter(null) searches for it only
        // the first time.
        if (timing.lastLap != null) {
            bestLap = timing.lastLap;
        } else {
            timing.lastLap = timing.findBestLapAfter(null);
            bestLap = timing.lastLap;
        }
        // A lap that is missing or has no end yields NaN before encoding.
        long best = UnitTable.encodeLong(bestLap != null && bestLap.end != null ? bestLap.getElapsedTime() : Double.NaN);
        if (bestLaptime != best) {
            bestLaptime = best;
            dirty = true;
        }
        Lap optimalLap = timing.computeBestLap();
        long optimal = UnitTable.encodeLong(optimalLap != null && optimalLap.end != null ? optimalLap.getElapsedTime() : Double.NaN);
        if (optimalLaptime != optimal) {
            optimalLaptime = optimal;
            dirty = true;
        }
        long distance = UnitTable.encodeLong(recording.getAverageSpeed());
        if (lengthDistance != distance) {
            lengthDistance = distance;
            dirty = true;
        }
        long time = UnitTable.encodeLong(recording.getDistance());
        if (lengthTime != time) {
            lengthTime = time;
            dirty = true;
        }
        setFirstTimestamp(recording.getStartTime());
        setLatestTimestamp(recording.getLatestTimestamp());
        long usage = recording.getElapsedTime();
        if (storageUsage != usage) {
            storageUsage = usage;
            dirty = true;
        }
        setFirstPosition(recording.getMaxSpeed(), recording.getAltitude());
    }

    /**
     * Returns trackId unchanged when TrapLine.isValidId rejects it. Otherwise a known local uuid
     * wins and the track is looked up by uuid. Without a uuid the id is looked up directly, and
     * when that finds a track its uuid is remembered and the session is marked dirty. Any failed
     * lookup gives Long.MAX_VALUE. The lookup branches need a manager.
     */
    public final long resolveTrackId() {
        long id;
        if (!TrapLine.isValidId(trackId)) {
            id = trackId;
        } else if (trackLocalUuid != null) {
            TrapLine track = manager.listeners.trapLines.byUuid.get(trackLocalUuid);
            id = track != null ? track.id : Long.MAX_VALUE;
        } else if (trackId != Long.MAX_VALUE) {
            TrapLine track = manager.listeners.trapLines.byId.get(trackId);
            if (track != null) {
                trackLocalUuid = track.localUuid;
                dirty = true;
                id = trackId;
            } else {
                id = Long.MAX_VALUE;
            }
        } else {
            id = Long.MAX_VALUE;
        }
        return id;
    }

    /**
     * An id rejected by TrapLine.isValidId is stored as it is, dropping the uuid and the cached
     * name. An accepted id is stored only if the manager knows a track for it; an unknown id
     * leaves everything as it was. Listeners are told the current trackId in every case, even when
     * nothing changed.
     */
    public final void setTrackId(long id) {
        if (!TrapLine.isValidId(id)) {
            if (trackId != id) {
                trackId = id;
                trackLocalUuid = null;
                trackName = null;
                dirty = true;
            }
        } else {
            TrapLine track = manager.listeners.trapLines.byId.get(id);
            if (track != null) {
                String uuid = track.localUuid;
                // Unchanged means the same id and the same uuid, where two nulls count as equal
                // and a single null counts as different.
                boolean unchanged = trackId == id
                        && (trackLocalUuid != null && uuid != null ? trackLocalUuid.equals(uuid)
                                : trackLocalUuid == null && uuid == null);
                if (!unchanged) {
                    trackId = id;
                    trackLocalUuid = uuid;
                    // Cleared so that getTrackName looks up the new track's name.
                    trackName = null;
                    dirty = true;
                }
            }
        }
        trackIdListeners.forEachLive(new TrackIdNotifier(this));
    }

    /**
     * Long.MAX_VALUE means unknown and clears the date. A new Date is made only when the
     * millisecond value differs.
     */
    private void setFirstTimestamp(long timestamp) {
        if (timestamp != Long.MAX_VALUE) {
            if (firstTimestamp == null || firstTimestamp.getTime() != timestamp) {
                firstTimestamp = new Date(timestamp);
                dirty = true;
            }
        } else if (firstTimestamp != null) {
            firstTimestamp = null;
            dirty = true;
        }
    }

    /**
     * Follows the same rule as setFirstTimestamp, applied to the latest timestamp.
     */
    private void setLatestTimestamp(long timestamp) {
        if (timestamp != Long.MAX_VALUE) {
            if (latestTimestamp == null || latestTimestamp.getTime() != timestamp) {
                latestTimestamp = new Date(timestamp);
                dirty = true;
            }
        } else if (latestTimestamp != null) {
            latestTimestamp = null;
            dirty = true;
        }
    }

    /**
     * Ignores invalid positions and repeats of the current one. The fields start as NaN, which
     * differs from every number, so the first valid position is always taken. A stored address is
     * kept, and requestReverseGeocoding asks for one only while none is held.
     */
    public final void setFirstPosition(double latitude, double longitude) {
        if ((latitude != firstPositionLatitude || longitude != firstPositionLongitude)
                && ScaledCoordinate.isValid(latitude, longitude)) {
            dirty = true;
            firstPositionLatitude = latitude;
            firstPositionLongitude = longitude;
            requestReverseGeocoding();
        }
    }

    /**
     * Called only from the geocoding callback with a non-null address. Only a different address
     * marks the session dirty.
     */
    private void setFirstPositionAddress(String address) {
        if (!address.equals(firstPositionAddress)) {
            firstPositionAddress = address;
            dirty = true;
        }
    }

    /**
     * The name is cached after the first successful lookup. It stays null without a manager or
     * when no track resolves, and is looked up again on each call until it is found.
     */
    public final String getTrackName() {
        if (trackName == null && manager != null) {
            long id = resolveTrackId();
            if (id != Long.MAX_VALUE) {
                TrapLine track = manager.listeners.trapLines.byId.get(id);
                if (track != null) {
                    trackName = track.mName;
                }
            }
        }
        return trackName;
    }

    public final void requestReverseGeocoding() {
        // one request at a time, at most 5 tries per session
        if (manager != null && !reverseGeocodingPending && firstPositionAddress == null
                && ScaledCoordinate.isValid(firstPositionLatitude, firstPositionLongitude)
                && firstPositionReverseGeocodingTries < 5) {
            // The callback clears the pending flag whatever the outcome. A null result leaves the
            // address unset, so a later call may try again while tries remain.
            manager.geocoder.formatAddress(firstPositionLatitude, firstPositionLongitude).subscribe(new Task.ResultCallback<String>() {
                @Override
                public final void onResult(String result, Exception error) {
                    String address = result;
                    reverseGeocodingPending = false;
                    if (address != null) {
                        setFirstPositionAddress(address);
                    }
                }
            });
            reverseGeocodingPending = true;
            firstPositionReverseGeocodingTries++;
        }
    }

    /**
     * Drops the references to the fragment with this index whose timestamp lies from from up to
     * to, and marks the session dirty when one was dropped.
     */
    public final void removeReference(ReferenceKind kind, int fragmentIndex, long from, long to) {
        // Only Lap references are kept; every other kind has no list and returns at once.
        List<SessionInfo> references = kind == ReferenceKind.Lap ? referenceLaps : null;
        if (references == null) {
            return;
        }
        // Walking from the end lets remove(i) run without skipping the element that moves into
        // slot i.
        for (int i = references.size() - 1; i >= 0; i--) {
            SessionInfo info = references.get(i);
            // Example: with from 1000 and to 2000, a reference starting at 1000 is dropped and one
            // starting at 2000 is kept.
            if (info.maxFragment == fragmentIndex && from <= info.startTime && to > info.startTime) {
                references.remove(i);
                dirty = true;
            }
        }
    }

    /**
     * Reads session.json from dir. If that yields nothing, a new session with unknown values is
     * returned instead, and it is not marked persisted. Either way, the manager, the directory
     * with a trailing separator, and readOnly are attached here, because the file does not carry
     * them.
     */
    public static Session3 load(BaseClient manager, File dir, boolean readOnly) {
        String path = dir.getAbsolutePath() + File.separator;
        Session3 session = manager.createResult().readFromFile(new File(dir, "session.json"), Session3.class);
        if (session == null) {
            session = new Session3(manager, path, readOnly);
        } else {
            session.manager = manager;
            session.directory = path;
            session.readOnly = readOnly;
            session.persisted = true;
        }
        return session;
    }

    public final void save() {
        // a new session is only written once it has some recorded length
        if (manager != null && dirty && !readOnly
                && (persisted || recording == null || recording.getDistance() > 0.0) && directory != null) {
            dirty = false;
            // Setting persisted here means later saves no longer depend on the recorded distance.
            persisted = true;
            manager.createResult().writeToFile(new File(directory, "session.json"), this, Session3.class);
        }
    }

    /**
     * Keys that are missing keep the constructor's "unknown" values. Positions, in degrees times
     * 6e6, come back as whole numbers, and Integer.MAX_VALUE becomes NaN. trackName is not read;
     * it is looked up again from the track.
     */
    public static final class Session3Reader extends Deserializer {

        @Override
        public final Object deserialize(ValueReader reader) throws IOException {
            // Starts from the no-arg constructor, so the result has no manager or directory until
            // load sets them.
            Session3 session = new Session3();
            if (reader.has("firstPositionLatitude")) {
                int value = reader.getChild("firstPositionLatitude").getInt();
                session.firstPositionLatitude = value != Integer.MAX_VALUE ? value : Double.NaN;
            }
            if (reader.has("firstPositionLongitude")) {
                int value = reader.getChild("firstPositionLongitude").getInt();
                session.firstPositionLongitude = value != Integer.MAX_VALUE ? value : Double.NaN;
            }
            if (reader.has("firstPositionReverseGeocoding")) {
                // The address is stored under the key firstPositionReverseGeocoding, not under the
                // field's name.
                session.firstPositionAddress = reader.getChild("firstPositionReverseGeocoding").getString();
            }
            if (reader.has("firstPositionReverseGeocodingTries")) {
                session.firstPositionReverseGeocodingTries = reader.getChild("firstPositionReverseGeocodingTries").getInt();
            }
            if (reader.has("title")) {
                session.title = reader.getChild("title").getString();
            }
            if (reader.has("description")) {
                session.description = reader.getChild("description").getString();
            }
            if (reader.has("driverName")) {
                session.driverName = reader.getChild("driverName").getString();
            }
            if (reader.has("trackId")) {
                session.trackId = reader.getChild("trackId").getLong();
            }
            if (reader.has("trackLocalUuid")) {
                session.trackLocalUuid = reader.getChild("trackLocalUuid").getString();
            }
            if (reader.has("timeCreated")) {
                session.timeCreated = new Date(reader.getChild("timeCreated").getLong());
            }
            if (reader.has("bestLaptime")) {
                session.bestLaptime = reader.getChild("bestLaptime").getLong();
            }
            if (reader.has("optimalLaptime")) {
                session.optimalLaptime = reader.getChild("optimalLaptime").getLong();
            }
            if (reader.has("lapCount")) {
                session.lapCount = reader.getChild("lapCount").getInt();
            }
            if (reader.has("lengthDistance")) {
                session.lengthDistance = reader.getChild("lengthDistance").getLong();
            }
            if (reader.has("lengthTime")) {
                session.lengthTime = reader.getChild("lengthTime").getLong();
            }
            if (reader.has("firstTimestamp")) {
                session.firstTimestamp = new Date(reader.getChild("firstTimestamp").getLong());
            }
            if (reader.has("latestTimestamp")) {
                session.latestTimestamp = new Date(reader.getChild("latestTimestamp").getLong());
            }
            if (reader.has("storageUsage")) {
                session.storageUsage = reader.getChild("storageUsage").getLong();
            }
            // A referenceLaps value that is not an array is ignored and leaves the list empty.
            if (reader.has("referenceLaps")) {
                ValueReader referenceLaps = reader.getChild("referenceLaps");
                if (referenceLaps.isArray()) {
                    for (int i = 0; i < referenceLaps.size(); i++) {
                        session.referenceLaps.add(referenceLaps.getElement(i).read(SessionInfo.class));
                    }
                }
            }
            return session;
        }
    }

    /**
     * Writes version 1 and every saved field, then the optional referenceLaps and laps arrays.
     * trackName is resolved through getTrackName at write time.
     */
    public static final class Session3Writer extends Serializer {

        @Override
        public final void serialize(Object object, ValueWriter writer) throws IOException {
            Session3 session = (Session3) object;
            writer.beginObject();
            // Positions are in degrees times 6e6 and are rounded to whole numbers, which keeps them
            // to about 2 cm. NaN is written as Integer.MAX_VALUE.
            writer.writeIntField("version", 1);
            double d = session.firstPositionLatitude;
            writer.writeIntField("firstPositionLatitude", !Double.isNaN(d) ? (int) Math.round(d) : Integer.MAX_VALUE);
            double d2 = session.firstPositionLongitude;
            writer.writeIntField("firstPositionLongitude", !Double.isNaN(d2) ? (int) Math.round(d2) : Integer.MAX_VALUE);
            writer.writeStringField("firstPositionReverseGeocoding", session.firstPositionAddress);
            writer.writeIntField("firstPositionReverseGeocodingTries", session.firstPositionReverseGeocodingTries);
            writer.writeStringField("title", session.title);
            writer.writeStringField("description", session.description);
            writer.writeStringField("driverName", session.driverName);
            writer.writeLongField("trackId", session.trackId);
            writer.writeStringField("trackLocalUuid", session.trackLocalUuid);
            // getTrackName may run a track lookup that sets dirty while the session is being
            // written.
            writer.writeStringField("trackName", session.getTrackName());
            writer.writeDateField("timeCreated", session.timeCreated);
            writer.writeLongField("bestLaptime", session.bestLaptime);
            writer.writeLongField("optimalLaptime", session.optimalLaptime);
            writer.writeIntField("lapCount", session.lapCount);
            writer.writeLongField("lengthDistance", session.lengthDistance);
            writer.writeLongField("lengthTime", session.lengthTime);
            writer.writeDateField("firstTimestamp", session.firstTimestamp);
            writer.writeDateField("latestTimestamp", session.latestTimestamp);
            writer.writeLongField("storageUsage", session.storageUsage);
            // An empty list writes no key at all, which the reader treats the same as an empty
            // array.
            if (session.referenceLaps.size() > 0) {
                writer.beginArray("referenceLaps");
                for (SessionInfo sessionInfo : session.referenceLaps) {
                    writer.writeValue(sessionInfo, SessionInfo.class);
                }
                writer.endArray();
            }
            // Only sessions built by fromRecording have timing, so only they write the laps array.
            if (session.timing != null) {
                writer.beginArray("laps");
                for (Lap lap : session.timing.laps) {
                    writer.beginObject();
                    writer.writeIntField("number", lap.order);
                    if (lap.owner != null) {
                        // sessionResume is the index of the lap owner's session. Laps without an
                        // owner omit both this and their start time.
                        writer.writeIntField("sessionResume", lap.owner.session.index);
                    }
                    long startValue;
                    if (lap.owner != null) {
                        Session2 session2 = lap.owner.session;
                        double time = lap.start.offsetX;
                        // The start is the owning session's start timestamp plus the encoded start
                        // offset. It is left out when either of them is unknown.
                        startValue = session2.startTimestamp != Long.MAX_VALUE && !Double.isNaN(time) ? session2.startTimestamp + UnitTable.encodeLong(time) : Long.MAX_VALUE;
                    }
                    else {
                        startValue = Long.MAX_VALUE;
                    }
                    if (startValue != Long.MAX_VALUE) {
                        long startTimestamp;
                        if (lap.owner != null) {
                            Session2 session2 = lap.owner.session;
                            double time = lap.start.offsetX;
                            startTimestamp = session2.startTimestamp != Long.MAX_VALUE && !Double.isNaN(time) ? session2.startTimestamp + UnitTable.encodeLong(time) : Long.MAX_VALUE;
                        }
                        else {
                            startTimestamp = Long.MAX_VALUE;
                        }
                        writer.writeLongField("startTimestamp", startTimestamp);
                    }
                    // The finish time is written only when getDeadlineTicks knows it.
                    if (lap.getDeadlineTicks() != Long.MAX_VALUE) {
                        writer.writeLongField("finishTimestamp", lap.getDeadlineTicks());
                    }
                    // The lap's pending flag is saved under the key isInvalid.
                    writer.writeBooleanField("isInvalid", lap.pending);
                    writer.endObject();
                }
                writer.endArray();
            }
            writer.endObject();
        }
    }
}
