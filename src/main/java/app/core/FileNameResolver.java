package app.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The user's trap lines (tracks), kept in a JSON file: the ones made on the phone, copied or
 * downloaded from the library, or selected for a session. Lines made on the phone get a local
 * (negative) id and a local uuid; submitted and library lines keep the server's id.
 */
public final class FileNameResolver {
    /** Told when a line or one of its traps was changed in place. */
    public interface Listener {
        void onTrapChanged(TrapLine trapLine, Trap trap);
    }

    private final BaseClient client;
    public final CandidateSet trapLines = new CandidateSet();
    /** The selector of the live session, told about changed lines. */
    public Listener trapLineSelector;
    /** Set by every change; save writes only then. */
    public boolean modified;
    /** Where the lines are kept; set by load. */
    public File file;

    public FileNameResolver(BaseClient client) {
        this.client = client;
    }

    /** Reads the lines kept in file; a missing or unreadable file leaves the store empty. */
    public final void load(File file) {
        this.file = file;
        trapLines.clear();
        FileNameResolver stored = file.exists() ? client.createResult().readFromFile(file, FileNameResolver.class) : null;
        if (stored != null) {
            for (TrapLine trapLine : stored.trapLines.byId.values()) {
                trapLines.add(trapLine);
            }
        }
        modified = false;
    }

    /**
     * Keeps the line; one without an id gets the next local id, one without a uuid a new uuid.
     */
    public final void add(TrapLine trapLine) {
        if (trapLine.id == Long.MAX_VALUE) {
            trapLine.id = nextLocalId();
        }
        if (trapLine.localUuid == null) {
            trapLine.localUuid = UUID.randomUUID().toString();
        }
        trapLines.add(trapLine);
        modified = true;
    }

    public final void remove(TrapLine trapLine) {
        trapLines.remove(trapLine);
        modified = true;
    }

    /** Keeps the line and writes the store at once. */
    public final void saveTrack(TrapLine trapLine) {
        add(trapLine);
        save();
    }

    /** Local ids count down from -1, below every id held, so they never meet a server id. */
    public final long nextLocalId() {
        long id = -1L;
        for (Long held : trapLines.byId.keySet()) {
            if (held <= id) {
                id = held - 1L;
            }
        }
        return id;
    }

    /** Writes the lines when something changed and the store has a file. */
    public final void save() {
        if (modified && file != null) {
            client.createResult().writeToFile(file, this, FileNameResolver.class);
            modified = false;
        }
    }

    public static final class Writer extends Serializer {
        @Override
        public final void serialize(Object object, ValueWriter v) throws IOException {
            FileNameResolver store = (FileNameResolver) object;
            v.beginObject();
            v.writeArray("trapLines", new ArrayList<TrapLine>(store.trapLines.byId.values()), TrapLine.class);
            v.endObject();
        }
    }

    public static final class Reader extends Deserializer {
        @Override
        public final Object deserialize(ValueReader v) throws IOException {
            FileNameResolver store = new FileNameResolver(null);
            List<TrapLine> lines = v.getList("trapLines", TrapLine.class);
            if (lines != null) {
                store.trapLines.addAll(lines);
            }
            return store;
        }
    }
}
