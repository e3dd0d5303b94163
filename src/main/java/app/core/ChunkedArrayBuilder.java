/*
 * Collects array segments through a subclass-supplied allocator, so that a caller can fill fixed
 * buffers and join them once at the end. appendChunk stores the full buffer as a linked chunk and
 * returns a larger fresh one. concat copies every chunk plus the last partial buffer into one
 * array of the exact total length. build resets the chain and hands back a starting buffer for the
 * next round.
 */
package app.core;

public abstract class ChunkedArrayBuilder<T> {
   private ChunkedArrayBuilder.Chunk<T> head;
   private ChunkedArrayBuilder.Chunk<T> tail;
   private int size;
   private T result;

   protected ChunkedArrayBuilder() {
   }

   public final T build() {
      if(this.tail != null) {
         this.result = this.tail.data;
      }

      this.tail = null;
      this.head = null;
      this.size = 0;
      // The last appended array is reused as the next starting buffer; if nothing was ever
      // appended, a 12-element array is allocated.
      return this.result == null?this.allocate(12):this.result;
   }

   public final T appendChunk(T source, int length) {
      ChunkedArrayBuilder.Chunk chunk = new ChunkedArrayBuilder.Chunk(source, length);
      if(this.head == null) {
         this.head = chunk;
         this.tail = this.head;
      } else {
         // The tail must be the end of the chain, so a tail with a successor means the list was
         // corrupted.
         if(this.tail.next != null) {
            throw new IllegalStateException();
         }

         this.tail.next = chunk;
         this.tail = chunk;
      }

      this.size += length;
      // The next buffer doubles small chunks and grows larger ones by a quarter: 1000 gives 2000,
      // while 20000 gives 20000 + 5000 = 25000.
      int sliceSize = length < 16384?length + length:(length >> 2) + length;
      return this.allocate(sliceSize);
   }

   protected abstract T allocate(int length);

   /**
    * The total is the stored chunk lengths plus dataLength, and only the first dataLength entries
    * of data are copied.
    */
   public final T concat(T data, int dataLength) {
      int count = dataLength + this.size;
      T buffer = this.allocate(count);
      int offset = 0;

      for(ChunkedArrayBuilder.Chunk cur = this.head; cur != null; cur = cur.next) {
         System.arraycopy(cur.data, 0, buffer, offset, cur.length);
         offset += cur.length;
      }

      System.arraycopy(data, 0, buffer, offset, dataLength);
      offset += dataLength;
      // Offset matches count unless the chain was changed after size was summed.
      if(offset != count) {
         throw new IllegalStateException("Should have gotten " + count + " entries, got " + offset);
      } else {
         return buffer;
      }
   }

   static final class Chunk<T> {
      final T data;
      final int length;
      ChunkedArrayBuilder.Chunk<T> next;

      public Chunk(T data, int length) {
         this.data = data;
         this.length = length;
      }
   }
}
