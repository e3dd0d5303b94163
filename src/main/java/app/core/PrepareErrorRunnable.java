package app.core;

import com.google.android.exoplayer2.source.ads.AdsMediaSource;

import java.io.IOException;

/** Reports a preparation error to an ad prepare error listener. */
public final class PrepareErrorRunnable implements Runnable {

   /** The listener to notify. */
   private final AdsMediaSource.AdPrepareErrorListener listener;
   /** The exception that has occurred. */
   private final IOException error;

   /**
    * Creates a new runnable.
    *
    * @param callback the listener to notify
    * @param exception the exception that occurred
    */
   public PrepareErrorRunnable(AdsMediaSource.AdPrepareErrorListener callback,
         IOException exception) {
      listener = callback;
      error = exception;
   }

   @Override
   public final void run() {
      // The listener and exception were captured at construction, so this call gets the same
      // objects on whichever thread runs it.
      listener._lambda$onPrepareError$0(error);
   }
}
