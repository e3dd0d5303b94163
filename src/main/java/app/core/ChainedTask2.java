/*
 * Wraps another ChainedTask so that control passes to this wrapper's own next task after the
 * wrapped chain, with a shared completion runnable handling retries. The constructor changes the
 * wrapped task's links and callbacks in place. It appends a tail task that runs the wrapper's
 * next, and installs the completion runnable on the wrapped task and its following tasks. run
 * starts the wrapped task on this wrapper's scheduler.
 */
package app.core;

public final class ChainedTask2 extends ChainedTask {
        private final ChainedTask wrappedTask;
          final int timeoutMs = 1000;

          public ChainedTask2(ChainedTask wrappedTask) {
              super(14);
              this.wrappedTask = wrappedTask;
              ChainedTask root = wrappedTask;
              ChainedTask task = this;
              // The tail reads task.next only when it runs, so a next task attached to the wrapper
              // after construction is still used.
              ChainedTask tail = new ChainedTask() {
                  @Override
                  public final void run() {
                      ChainedTask task1 = task;
                      if (task1.next != null) {
                          task1.next.run();
                      }
                  }
              };
              // The tail goes after root.next. It is passed to then on root.next.next when that
              // exists, and otherwise becomes root.next.next. With no root.next it becomes
              // root.next itself.
              if (root.next != null) {
                  ChainedTask childrenBrother = root.next;
                  if (tail != null) {
                      if (childrenBrother.next != null) {
                          childrenBrother.next.then(tail);
                      } else {
                          childrenBrother.next = tail;
                      }
                  }
              } else {
                  root.next = tail;
              }

              Runnable onDoneRunnable = new Runnable() {
                  @Override
                  public final void run() {
                      ChainedTask task1 = task;
                      // While the wrapper has retries left this calls retry(1000). The callback
                      // runs only once no retries remain.
                      if (task1.retriesLeft > 0) {
                          task1.retry(1000);
                      } else if (task1.callback != null) {
                          task1.callback.run();
                      }
                  }
              };
              // The same runnable is set as the callback of root and root.next, and is passed to
              // onFailure of root.next.next when that exists.
              if (root.next != null) {
                  ChainedTask childrenBrother = root.next;
                  if (onDoneRunnable != null) {
                      if (childrenBrother.next != null) {
                          childrenBrother.next.onFailure(onDoneRunnable);
                      }
                      childrenBrother.callback = onDoneRunnable;
                  }
              }
              root.callback = onDoneRunnable;
          }

          @Override
          public final void run() {
              this.wrappedTask.start(this.scheduler);
          }
      }
