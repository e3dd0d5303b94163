/*
 * Holds the currently selected trap line and tells weakly held listeners when it changes, fails to
 * load, or when one of its traps is selected. A selection arrives through setSelection or
 * onTrackId and is resolved locally first, then by an asynchronous fetch tracked by pendingId and
 * loadRequest. Outcomes are announced through TrapLineErrorDispatch, with a null error both for
 * success and for a load in progress.
 */
package app.core;

public final class TrapLineSelector implements FileNameResolver.Listener, Session3.TrackIdListener
{

   @Override
   public final void onTrackId(long trackId)
   {
      setSelection(TrackSelection.ofId(trackId));
   }

   @Override
   public final void onTrapChanged(TrapLine trapLine, Trap trap)
   {
      // Only changes to the currently held instance, compared by identity, are forwarded.
      if (trapLine == this.trapLine) listeners.forEachLive(new TrapSelectedDispatch(this, trap));
   }

   public interface TrapLineListener
   {
      void onTrapSelected(Trap trap);
      void onTrapLineError(TrapLine trapLine, Throwable error);
   }

   public TrapLineSelector(BaseClient context, SetupScanner repository)
   {
      this.context = context;
      this.repository = repository;
      this.listeners = new WeakList<TrapLineSelector.TrapLineListener>();
      this.context.listeners.trapLineSelector = this;
      this.pendingId = 0x7FFFFFFFFFFFFFFFL;
   }

   final BaseClient context;

   private final SetupScanner repository;

   public TrapLine trapLine;

   public TrackSelection selection;

   public final WeakList<TrapLineListener> listeners;

   /**
    * Id of the fetch whose result is still wanted; Long.MAX_VALUE means none.
    */
   public long pendingId;

   public CancelHandle2 loadRequest;

   public final void setSelection(TrackSelection selection)
   {
      this.pendingId = 0x7FFFFFFFFFFFFFFFL;
      this.selection = selection;
      // A cleared selection notifies listeners but leaves trapLine as it was.
      if (selection == null || selection.trackId == 0x7FFFFFFFFFFFFFFFL)
      {
         listeners.forEachLive(new TrapLineErrorDispatch(this, null));
      }
      else
      {
         // Try to satisfy the request locally before hitting the network.
         // First check whether this is an unsaved track.
         TrapLine mTrapLine = null;
         if (selection.trackId == 0x7FFFFFFFFFFFFFFEL) mTrapLine = selection.track;
         // Next, try to find the track in the global collection of trap-lines.
         if (mTrapLine == null) mTrapLine = context.listeners.trapLines.byId.get(selection.trackId);
         // Next, try to find the track in the repository.
         if (mTrapLine == null)
         {
            mTrapLine = repository.candidates.byId.get(selection.trackId);
            // If we have a valid trap-line, save it for future reference.
            if (mTrapLine != null)
            {
               // Lines found only in the repository are added to the global collection and saved,
               // so the next lookup succeeds at the second step.
               context.listeners.add(mTrapLine);
               context.listeners.save();
            }
         }
         // If nothing is found and the id is invalid, such as a negative one, nothing is fetched,
         // trapLine keeps its value and listeners are not notified.
         if (mTrapLine != null)
         {
            this.trapLine = mTrapLine;
            listeners.forEachLive(new TrapLineErrorDispatch(this, null));
         }
         else if (TrapLine.isValidId(selection.trackId))
         {
            if (loadRequest != null)
            {
               // Only one fetch runs at a time; the previous one is cancelled first.
               loadRequest.cancel();
               loadRequest = null;
            }
            final long requestedId = selection.trackId;
            loadRequest = context.geocoder.getTrapLine(selection.trackId).subscribe(new Task.ResultCallback()
            {
               @Override
               public final void onResult(Object result,
                                          Exception exception)
               {
                  TrapLine mTrapLine = (TrapLine) result;
                  if (exception != null)
                  {
                     // A failure for a fetch that is no longer pending is ignored.
                     if (requestedId != pendingId) return;
                     pendingId = 0x7FFFFFFFFFFFFFFFL;
                     trapLine = null;
                     listeners.forEachLive(new TrapLineErrorDispatch(TrapLineSelector.this, exception));
                  }
                  else if (mTrapLine != null && mTrapLine.id == pendingId)
                  {
                     pendingId = 0x7FFFFFFFFFFFFFFFL;
                     trapLine = mTrapLine;
                     context.listeners.add(mTrapLine);
                     context.listeners.save();
                     listeners.forEachLive(new TrapLineErrorDispatch(TrapLineSelector.this, null));
                  }
               }
            });
            // pendingId and trapLine are set after subscribing; the callback compares against
            // pendingId to decide whether its result is still wanted.
            pendingId = selection.trackId;
            this.trapLine = null;
            // Notify our listeners that a request is in progress.
            listeners.forEachLive(new TrapLineErrorDispatch(this, null));
         }
      }
   }
}
