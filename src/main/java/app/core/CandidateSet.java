package app.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Trap lines by id (and by local uuid), in the order they were added: the scanner's nearby
 * candidates and the trap-line store's own lines.
 */
public final class CandidateSet {
    public final Map<Long, TrapLine> byId = new LinkedHashMap<>();
    public final Map<String, TrapLine> byUuid = new HashMap<>();

    /** A line with the id of one already held replaces it. */
    public final void add(TrapLine trapLine) {
        TrapLine old = byId.put(trapLine.id, trapLine);
        if (old != null && old.localUuid != null) {
            byUuid.remove(old.localUuid);
        }
        if (trapLine.localUuid != null) {
            byUuid.put(trapLine.localUuid, trapLine);
        }
    }

    public final void addAll(List<TrapLine> trapLines) {
        for (TrapLine trapLine : trapLines) {
            add(trapLine);
        }
    }

    /** Removes this very line; another line under the same id stays. */
    public final void remove(TrapLine trapLine) {
        if (byId.get(trapLine.id) == trapLine) {
            byId.remove(trapLine.id);
        }
        if (trapLine.localUuid != null && byUuid.get(trapLine.localUuid) == trapLine) {
            byUuid.remove(trapLine.localUuid);
        }
    }

    public final void clear() {
        byId.clear();
        byUuid.clear();
    }
}
