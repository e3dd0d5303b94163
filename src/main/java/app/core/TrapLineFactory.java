package app.core;

/**
 * Makes a new, empty trap line for the trap-line store (the track list's "new track" and the live
 * toolbar's "create track").
 */
public final class TrapLineFactory {
    private TrapLineFactory() {
    }

    /**
     * The line is named "Track n" (n one more than the lines held) and takes the given id, or the
     * store's next local id when none is given. It is not added to the store.
     */
    public static TrapLine create(FileNameResolver store, Long id) {
        TrapLine trapLine = new TrapLine();
        trapLine.id = id != null ? id.longValue() : store.nextLocalId();
        trapLine.mName = "Track " + (store.trapLines.byId.size() + 1);
        trapLine.modifiedTime = System.currentTimeMillis();
        return trapLine;
    }
}
