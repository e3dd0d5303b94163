// Stand-in for the index arithmetic that LocaleDateFormatter's own string decoder calls. The
// source hides its strings and this helper is not in it; by the owner's rule no decoder is
// written. These are the plain integer operations that the names say; the decoder's character
// table stays empty, so nothing is decoded through them.
package app.core;

public final class CipherMath {
    private CipherMath() {
    }

    public static int divide(int value, int divisor) {
        return value / divisor;
    }

    public static int remainder(int value, int divisor) {
        return value % divisor;
    }

    public static int previousIndex(int index, int count) {
        return (index + count - 1) % count;
    }

    public static int multiplyAdd(int quotient, int remainder, int divisor) {
        return quotient * divisor + remainder;
    }
}
