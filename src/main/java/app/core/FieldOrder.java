/*
 * Orders field ids by a fixed preferred sequence, for use as a comparison function.
 */
package app.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class FieldOrder {
    public static final List<Integer> orderedIds = Arrays.asList(new Integer[]{Integer.valueOf(1), Integer.valueOf(5), Integer.valueOf(12), Integer.valueOf(4), Integer.valueOf(6), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(8), Integer.valueOf(14), Integer.valueOf(13), Integer.valueOf(1001), Integer.valueOf(1002), Integer.valueOf(1003), Integer.valueOf(1004), Integer.valueOf(1005)});
    /**
     * Maps each id in orderedIds to its index in that list, filled once at class load.
     */
    private static final HashMap<Integer, Integer> rankById = new HashMap();

    static {
        int rank = 0;
        for (Integer id : orderedIds) {
            rankById.put(id, Integer.valueOf(rank));
            rank++;
        }
    }

    public static int compare(int aId, int bId) {
        Integer rankA = rankById.get(Integer.valueOf(aId));
        Integer rankB = rankById.get(Integer.valueOf(bId));
        // When both are listed, position decides: compare(12, 4) gives 2 - 3 = -1, so 12 sorts
        // first. If either is unlisted the ids themselves are subtracted: compare(7, 1) gives 6.
        return (rankA == null || rankB == null) ? aId - bId : rankA.intValue() - rankB.intValue();
    }
}
