/*
 * Runs on the listener's executor and, while holding the listener's lock, passes the task's
 * exception to the failure callback if one is still set.
 */
package app.core;

final class FailureRunnable implements Runnable {
  private final FailureListener owner;
  private final Task task;

  FailureRunnable(FailureListener owner, Task task) {
    this.owner = owner;
    this.task = task;
  }

  @Override
  public final void run() {
    synchronized (owner.lock) {
      if (owner.listener != null) {
        owner.listener.onFailure(task.getException());
      }
    }
  }
}
