/*
 * Per-listener callback that reports the selector's current trap line, with an error or null for
 * success or a pending load, to each live TrapLineListener.
 */
package app.core;

final class TrapLineErrorDispatch implements WeakList.RefConsumer
{
   private TrapLineSelector selector;
   private Throwable error;

   TrapLineErrorDispatch(TrapLineSelector selector, Throwable error)
   {
      this.selector = selector;
      this.error = error;
   }

   @Override
   public final void accept(Object obj)
   {
      ((TrapLineSelector.TrapLineListener) obj).onTrapLineError(this.selector.trapLine, this.error);
   }
}
