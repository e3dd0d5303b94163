/*
 * Holds an ads media source, a player and a component listener, so that running it later calls the
 * source's _lambda$prepareSourceInternal$0 with that player and listener.
 */
package app.core;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;

public final class PrepareSourceRunnable implements Runnable {
      private final AdsMediaSource adsMediaSource;
      private final AdsMediaSource.ComponentListener cl;
      private final ExoPlayer player;

      public PrepareSourceRunnable(AdsMediaSource adsMediaSource, ExoPlayer player, AdsMediaSource.ComponentListener cl) {
          this.adsMediaSource = adsMediaSource;
          this.player = player;
          this.cl = cl;
      }

      @Override
      public final void run() {
          adsMediaSource._lambda$prepareSourceInternal$0(player, cl);
      }
  }
