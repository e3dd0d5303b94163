/*
 * Sets the priority of whichever thread runs it through android.os.Process, then runs the wrapped
 * task; the priority is left in place afterwards.
 */
package app.core;

public final class PriorityRunnable implements Runnable {
   private final int priority;
   private final Runnable delegate;

   @Override
   public final void run() {
      android.os.Process.setThreadPriority(this.priority);
      this.delegate.run();
   }

   public PriorityRunnable(final Runnable runnable, final int priority) {
      super();
      this.delegate = runnable;
      this.priority = priority;
   }
}
