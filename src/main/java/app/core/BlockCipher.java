package app.core;

public final class BlockCipher {
	
	// Feistel rounds over a 64-bit block held as two 32-bit halves.
	public static void processBlock(final int ticks1, final int ticks2, final boolean encrypt, final int firstIndex, final int[] keys, final int[][] sBoxes, final int[] temp) {
		int ticks;
		int accum;
		// Decryption runs the rounds with the subkeys in reverse order.
		if (!encrypt) {
			// The key array is reversed in place and restored below. Any other user of the same
			// array sees it reversed meanwhile.
			reverseArray(keys);
		}
		int i = ticks1;
		int j = ticks2;
		// firstIndex is the round count. keys needs at least firstIndex + 2 entries.
		for (int k = 0; k < firstIndex; k++) {
			final int l = i ^ keys[k];
			ticks = l >>> 24;
			final int b1 = l >>> 16 & 0xff;
			final int b2 = l >>> 8 & 0xff;
			final int b3 = l & 0xff;
			j ^= (sBoxes[0][ticks] + sBoxes[1][b1] ^ sBoxes[2][b2]) + sBoxes[3][b3];
			accum = l;
			i = j;
			j = accum;
		}
		i ^= keys[keys.length - 2];
		j ^= keys[keys.length - 1];
		// Restore the original subkey order.
		if (!encrypt) {
			reverseArray(keys);
		}
		// The halves are written swapped, and temp needs at least two slots.
		temp[0] = j;
		temp[1] = i;
	}
	
	private static void reverseArray(final int[] keys) {
		for (int i = 0; i < keys.length / 2; i++) {
			final int tmp = keys[i];
			keys[i] = keys[keys.length - i - 1];
			keys[keys.length - i - 1] = tmp;
		}
	}
}
