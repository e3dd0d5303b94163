package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a gauge sits on the screen: its horizontal place (0 none, 1 or 2 one of the two sides), its
 * vertical place (the same) and, when both are set, whether it is laid out vertically.
 */
public final class StatusFlags {
    public final int primaryState;
    public final int secondaryState;
    public final boolean stateFlag;

    public StatusFlags(int primaryState, int secondaryState, boolean stateFlag) {
        this.primaryState = primaryState;
        this.secondaryState = secondaryState;
        this.stateFlag = stateFlag;
    }

    /**
     * Every position a gauge can take; the layout flag counts only where both places are set.
     */
    public static List<StatusFlags> allFlags() {
        List<StatusFlags> all = new ArrayList<StatusFlags>();
        for (int secondary = 0; secondary <= 2; secondary++) {
            for (int primary = 0; primary <= 2; primary++) {
                all.add(new StatusFlags(primary, secondary, true));
                if (primary != 0 && secondary != 0) {
                    all.add(new StatusFlags(primary, secondary, false));
                }
            }
        }
        return all;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StatusFlags)) {
            return false;
        }
        StatusFlags flags = (StatusFlags) other;
        return primaryState == flags.primaryState && secondaryState == flags.secondaryState
                && (stateFlag == flags.stateFlag || primaryState == 0 || secondaryState == 0);
    }

    @Override
    public int hashCode() {
        return primaryState * 31 + secondaryState;
    }
}
