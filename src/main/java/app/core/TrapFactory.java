package app.core;

/**
 * Makes a new trap for a trap line in the track editor.
 */
public final class TrapFactory {
    private TrapFactory() {
    }

    private static String formatIndexedName(FormatSettings2 formatSettings, String base, int index) {
        String string = formatSettings.getString(10, 16, "");
        // Index 0 gives the bare name; index 2 gives "name (2)".
        if (index == 0) {
            return string;
        }
        return String.format("%s (%d)", new Object[]{string, Integer.valueOf(index)});
    }

    /**
     * A new trap for the line, named with the app's text for a trap, with a counter appended until
     * no trap of the line has that name; the caller places it.
     */
    public static Trap createTrap(FormatSettings2 formatSettings2, TrapLine trapLine) {
        int found;
        Trap trap = new Trap();
        String formatIndexedName = formatIndexedName(formatSettings2, null, 0);
        int counter = 0;
        while (true) {
            // Recounted on every pass: the traps list if present, otherwise 1 for a single trap,
            // otherwise 0.
            int size = trapLine.traps != null ? trapLine.traps.size() : trapLine.singleTrap != null ? 1 : 0;
            int i2 = 0;
            while (true) {
                if (i2 >= size) {
                    found = 0;
                    break;
                } else if (trapLine.getTrap(i2).mName.equalsIgnoreCase(formatIndexedName)) {
                    found = 1;
                    break;
                } else {
                    i2++;
                }
            }
            if (found == 0) {
                trap.mName = formatIndexedName;
                // Only the name is set; the trap is not added to trapLine.
                return trap;
            }
            counter++;
            formatIndexedName = formatIndexedName(formatSettings2, null, counter);
        }
    }
}
