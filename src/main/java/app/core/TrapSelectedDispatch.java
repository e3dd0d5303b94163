/*
 * Per-listener callback that passes one selected trap to each live TrapLineListener during
 * WeakList.forEachLive.
 */
package app.core;

final class TrapSelectedDispatch implements WeakList.RefConsumer
{
   private Trap trap;
   private TrapLineSelector selector;

   TrapSelectedDispatch(TrapLineSelector selector, Trap trap)
   {
      this.selector = selector;
      this.trap = trap;
   }

   @Override
   public final void accept(Object obj)
   {
      ((TrapLineSelector.TrapLineListener) obj).onTrapSelected(this.trap);
   }
}
