package app.core;

public final class CharBlockCipher {

    // TEA-style decryption of two 16-bit words over 16 rounds; sum starts at 16 times the delta.
    public static void decipher(char[] v, char k0, char k1, char k2, char k3) {
        char sum = '\ue370';
        for (int i = 0; i < 16; i++) {
            // Undoes v[1] before v[0], the reverse of the update order. Addition binds tighter
            // than ^, and char arithmetic wraps at 16 bits.
            v[1] -= v[0] + sum ^ (v[0] << 4) + k2 ^ (v[0] >>> 5) + k3;
            v[0] -= v[1] + sum ^ (v[1] << 4) + k0 ^ (v[1] >>> 5) + k1;
            sum -= 40503;
        }
    }
}
