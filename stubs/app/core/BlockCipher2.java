// Stand-in for the block cipher that the source's own string decoders call on 4-char blocks
// (TrackTabsPresenter.decodeString, ShareTask, AnalysisGraphPresenter). The source hides its
// strings and the cipher is not in it; by the owner's rule no decoder is written, so this
// deciphers nothing: the block is left as it is given.
package app.core;

public final class BlockCipher2 {
    private BlockCipher2() {
    }

    public static void process(char[] block, int[] keys, boolean encrypt) {
    }
}
