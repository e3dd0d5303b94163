package app.core;

/**
 * Makes a new trap for a trap line in the track editor.
 */
public final class TrapFactory {
    private TrapFactory() {
    }

    /** The trap is named "Trap n", n one more than the traps of the line; the caller places it. */
    public static Trap createTrap(TrapLine trapLine) {
        Trap trap = new Trap();
        int count = trapLine == null || trapLine.traps == null ? 0 : trapLine.traps.size();
        trap.mName = "Trap " + (count + 1);
        return trap;
    }
}
