/*
 * Runnable that, when run, passes the DecoderCounters stored at construction to the ExoPlayer
 * audio EventDispatcher's _lambda$enabled$0 method, so the call can be posted and run later.
 */
package app.core;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;

public final class AudioEnabledRunnable implements Runnable {
   private final DecoderCounters counters;
   private final AudioRendererEventListener.EventDispatcher dispatcher;

   @Override
   public final void run() {
      dispatcher._lambda$enabled$0(this.counters);
   }

   public AudioEnabledRunnable(final AudioRendererEventListener.EventDispatcher dispatcher,
       final DecoderCounters counters)
   {
      this.dispatcher = dispatcher;
      this.counters = counters;
   }
}
