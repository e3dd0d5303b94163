/*
 * Forwards a task's failure to a callback on the given executor, ignoring tasks that succeeded or
 * were cancelled. The lock and listener field are shared with FailureRunnable, which checks the
 * listener again when it finally runs.
 */
package app.core;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class FailureListener<TResult> implements OnCompleteListener2<TResult> {
  final Object lock = new Object();
  private final Executor executor;
  @GuardedBy("mLock")
  FailureCallback listener;

  public FailureListener(Executor executor, FailureCallback failureCallback) {
    this.executor = executor;
    this.listener = failureCallback;
  }

  @Override
  public final void onComplete(Task<TResult> task) {
    if (task.isSuccessful() || task.isCanceled()) {
      return;
    }
    synchronized (lock) {
      if (listener == null) {
        return;
      }
    }
    executor.execute(new FailureRunnable(this, task));
  }
}
