/*
 * Matches an int array against a fixed pattern: a required length, four leading ints and a suffix
 * array for the rest. Only the array check can succeed; the single-int and pair checks always
 * return false.
 */
package app.core;

public final class PatternMatcher extends MatcherBase {

    private final int length;
    private final int part0;
    private final int part1;
    private final int part2;
    private final int part3;
    private final int[] suffix;

    PatternMatcher(String name, int length, int part0, int part1, int part2, int part3, int[] suffix, int reqlength) {
        super(name, length);
        this.part0 = part0;
        this.part1 = part1;
        this.part2 = part2;
        this.part3 = part3;
        this.suffix = suffix;
        // The length that matchesArray compares against is reqlength, not the length handed to the
        // base class.
        this.length = reqlength;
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
        // parts is read at indexes 0 to 3 once the length matches, so a caller must pass an array
        // of at least four ints.
        if (length != this.length 
                || parts[0] != this.part0 || parts[1] != this.part1
                || parts[2] != this.part2 || parts[3] != this.part3) {
            return false;
        }
        // lengths 4 to 8 compare the remaining parts one by one, falling through; other lengths loop
        switch (length) {
        default: 
            // For length 10, the loop compares parts[4..9] with suffix[0..5], so suffix needs at
            // least length minus 4 entries.
            for (int i = 0, ilen = length - 4; i < ilen; i++) {
                if (parts[4 + i] != this.suffix[i]) {
                    return false;
                }
            }
            return true;
        case 8: 
            if (parts[7] != this.suffix[3]) {
                return false;
            }
        // Length 7 starts here and checks parts[6], parts[5] and parts[4] against suffix[2],
        // suffix[1] and suffix[0] before returning true.
        case 7:
            if (parts[6] != this.suffix[2]) {
                return false;
            }
        case 6:
            if (parts[5] != this.suffix[1]) {
                return false;
            }
        case 5: 
            if (parts[4] != this.suffix[0]) {
                return false;
            }
        case 4: 
            return true;
        }
    }
}
