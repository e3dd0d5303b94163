/*
 * Wraps a stream whose data arrives in fixed blocks of 4 to 8 bytes and XORs each block with
 * keystream words from two four-word state arrays seeded in the constructor. fillBlock loads one
 * block at a time and keeps a one-byte lookahead in nextByte to tell whether the current block is
 * the last one. read, skip and available all serve bytes from block between readPos and blockLen.
 * The final byte of the last block gives how many trailing bytes to drop.
 */
package app.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DecryptingInputStream extends FilterInputStream {
   private long[] stateA;
   private long[] stateB;
   private int blockLen;
   private int readPos;
   private final int blockSize;
   private short stateIndex;
   private byte[] block;
   /**
    * Integer.MAX_VALUE marks that no lookahead byte has been read yet; otherwise this holds the
    * next raw byte, or -1 at end of input.
    */
   private int nextByte = Integer.MAX_VALUE;

   @Override
   public final int read() throws IOException {
      fillBlock();
      // Masking returns the byte as 0..255, so a stored 0xFF is not confused with the -1 end
      // marker.
      return readPos >= blockLen ? -1 : block[readPos++] & 0xFF;
   }

   @Override
   public final int read(final byte[] buffer, final int offset, int length) throws IOException {
      final var end = offset + length;

      // Copies one byte per pass, and a zero length returns 0 without touching the source. If data
      // runs out partway, the count copied so far is returned: offset 0 and length 10 with 6 bytes
      // left returns 10 - (10 - 6) = 6.
      for (int index = offset; index < end; index++) {
         fillBlock();

         if (readPos < blockLen) {
            buffer[index] = block[readPos++];
         } else {
            if (index == offset) {
               return -1;
            }

            return length - (end - index);
         }
      }

      return length;
   }

   @Override
   public final long skip(final long n) throws IOException {
      long counter;

      // Each skipped byte goes through read(), so skipping still advances the keystream and later
      // bytes decode in step.
      for (counter = 0; counter < n && read() != -1; counter++) {
         ;
      }

      return counter;
   }

   @Override
   public final int available() throws IOException {
      fillBlock();
      return blockLen - readPos;
   }

   @Override
   public final boolean markSupported() {
      return false;
   }

   // Steps the multiply-with-carry generator and XORs the current block with the active state word.
   private void advanceKeystream() {
      final var nextValue = ((stateA[stateIndex % 4] * 0x7FFFFDCDL)
          + stateB[(stateIndex + 2) % 4]) % 0x7FFFFFFFL;
      stateB[(stateIndex + 3) % 4] = ((stateA[(stateIndex + 3) % 4]
          * 0x7FFFFDCDL) + stateB[(stateIndex + 2) % 4])
             / 0x7FFFFFFFL;
      stateA[(stateIndex + 3) % 4] = nextValue;

      var index = 0;

      while (index < blockSize) {
         // The compound XOR narrows to byte, so byte i takes bits 8i..8i+7 of the state word, low
         // byte first.
         block[index] ^= stateA[stateIndex] >> (index << 3);
         index++;
      }

      stateIndex = (short) ((stateIndex + 1) % 4);
   }

   private int fillBlock() throws IOException {
      if (nextByte == Integer.MAX_VALUE) {
         nextByte = in.read();
      }

      // A refill happens only after every byte of a full block is consumed. A shortened final
      // block leaves readPos at blockLen, below blockSize, so no further reads reach the source.
      if (readPos == blockSize) {
         block[0] = (byte) nextByte;
         int count = in.read(block, 1, blockSize - 1);

         // The lookahead byte plus a single read must fill the block exactly. End of input or a
         // short read throws instead of returning partial data, so empty input also throws here.
         if (nextByte < 0 || ++count < blockSize) {
            throw new IllegalStateException("unexpected block size");
         }

         advanceKeystream();
         // Reading ahead now shows whether this block is the last. At end of input its final byte
         // is the padding count: blockSize 8 with a last byte of 3 leaves blockLen 5.
         nextByte = in.read();
         readPos = 0;
         blockLen = nextByte < 0 ? blockSize - (block[blockSize - 1 & 0xFF] & 0xFF) : blockSize;
      }

      return blockLen;
   }

   public DecryptingInputStream(final InputStream inputStream, final int firstSeed,
       final int secondSeed, final short blockSize, final int thirdSeed, final int mask)
   {
      super(inputStream);
      this.stateA = new long[4];
      this.stateB = new long[4];

      // Clamps the size to 4..8, so 2 becomes 4 and 16 becomes 8, and eight shifted bytes fit one
      // 64-bit word. Setting readPos to blockSize makes the first read load a block.
      this.blockSize = Math.min(Math.max(blockSize, 4), 8);
      block = new byte[this.blockSize];
      readPos = this.blockSize;
      blockLen = this.blockSize;

      stateA = RandomSeeds.createSeedState(firstSeed ^ mask, this.blockSize ^ mask);
      stateB = RandomSeeds.createSeedState(secondSeed ^ mask, thirdSeed ^ mask);
   }
}
