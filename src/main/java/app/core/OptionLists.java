package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed option lists of the settings screens.
 */
public final class OptionLists {
    private OptionLists() {
    }

    /** The percentages a setting offers: 10 to 100 in steps of 10. */
    public static List<Integer> percentSteps() {
        List<Integer> steps = new ArrayList<>();
        for (int percent = 10; percent <= 100; percent += 10) {
            steps.add(percent);
        }
        return steps;
    }
}
