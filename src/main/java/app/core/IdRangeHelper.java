/*
 * Moves codes into and out of a range offset by 100, and finds the first code from 2 through 5
 * that is not yet taken.
 */
package app.core;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public final class IdRangeHelper {
    private static final List<Integer> validCodes = Arrays.asList(2, 3, 4, 5);

    public static boolean isOffset(int code) {
        return code >= 100;
    }

    public static int stripOffset(int code) {
        boolean hasOffset = code >= 100;
        return hasOffset ? (code - 100) : code;
    }

    /**
     * Zero is left as zero, so addOffset(0) is 0 while addOffset(3) is 103, and stripOffset(103)
     * gives 3 back.
     */
    public static int addOffset(int code) {
        boolean hasOffset = code != 0;
        return hasOffset ? (100 + code) : 0;
    }

    public static int firstMissingCode(Set<Integer> existingIds) {
        for (Integer code : validCodes) {
            if (!existingIds.contains(code)) {
                return code;
            }
        }
        // Returned only when all four codes 2, 3, 4 and 5 are already present.
        return 0;
    }
}
