package app.core;

/**
 * Matches a fixed pair of int values.
 */
public final class PairMatcher extends MatcherBase {
    private final int expectedFirst;
    private final int expectedSecond;

    PairMatcher(String string, int category, int first, int second) {
        super(string, category);
        expectedFirst = first;
        expectedSecond = second;
    }

    @Override
    public boolean matches(int[] codepoints, int startIndex) {
        // startIndex acts as the count of codepoints; any count other than exactly 2 never
        // matches.
        return startIndex == 2
                && codepoints[0] == expectedFirst
                && codepoints[1] == expectedSecond;
    }

    @Override
    public boolean accepts(int codepoint) {
        // We always match against the complete pair.
        return false;
    }

    /**
     * Returns true if the given values are the expected pair.
     */
    @Override
    public boolean equals(int low, int hi) {
        // Order matters, so the swapped pair does not match.
        return (low == expectedFirst) && (hi == expectedSecond);
    }
}
