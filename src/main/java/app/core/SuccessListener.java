/*
 * Passes a successful task on to a success callback through the given executor, and skips any task
 * that is not successful. The callback is checked under the lock, and then this listener and the
 * task are handed to a SuccessRunnable on the executor.
 */
package app.core;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class SuccessListener<TResult> implements OnCompleteListener2<TResult> {
  final Object lock = new Object();
  private final Executor executor;
  @GuardedBy("mLock")
  ResultCallback4<? super TResult> successListener;

  public SuccessListener(Executor executor, ResultCallback4<? super TResult> resultCallback4) {
    this.executor = executor;
    this.successListener = resultCallback4;
  }

  @Override
  public final void onComplete(Task<TResult> task) {
    if (!task.isSuccessful()) {
      return;
    }
    synchronized (lock) {
      if (successListener == null) {
        return;
      }
    }
    executor.execute(new SuccessRunnable(this, task));
  }
}
