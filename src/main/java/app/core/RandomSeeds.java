package app.core;

public final class RandomSeeds
{
    // Expands two ints into four longs using the Mersenne Twister initialization multiplier
    static long[] createSeedState(int seed, int salt)
    {
        long[] s = new long[4];

        // seed 1 with salt 2 gives s[0] = 0x0000000100000002.
        s[0] = (seed & 0xffffffffL) << 32 | salt & 0xffffffffL;
        for (int i = 1; i < 4; i++) {
            // >> keeps the sign; the int multiplier is widened to long.
            s[i] = ((s[i - 1] >> 30) ^ s[i - 1]) * 1812433253 + i;
        }
        return s;
    }
}
