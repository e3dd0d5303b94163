// Stand-in for the helper that the source's own string decoders call (LoginScreen.decryptString,
// ClockSource.ResponseInfo.decode). The source hides its strings and the helper is not in it;
// by the owner's rule no decoder is written, so this decodes nothing: it hands back a copy of
// the characters that it is given.
package app.core;

public final class XorCipher {
    private XorCipher() {
    }

    public static char[] decrypt(long key, char[] chars) {
        return chars.clone();
    }
}
