/*
 * Matches only an int array whose given length is exactly 3 and whose first three ints equal the
 * stored parts. The single-int and pair checks always return false, and the length passed to the
 * base class is not compared here.
 */
package app.core;

public final class TripleIntMatcher extends MatcherBase {

    private final int part0;
    private final int part1;
    private final int part2;

    TripleIntMatcher(String name, int length, int part0, int part1, int part2) {
        super(name, length);
        this.part0 = part0;
        this.part1 = part1;
        this.part2 = part2;
    }
    
    @Override
    public final boolean matchesOne(int part) {
        return false;
    }
    
    @Override
    public final boolean equals(int part0, int part1) {
        return false;
    }
    
    @Override
    public final boolean matchesArray(int[] parts, int length) {
        if (length != 3
                || parts[0] != this.part0 || parts[1] != this.part1 || parts[2] != this.part2) {
            return false;
        }
        return true;
    }
}
