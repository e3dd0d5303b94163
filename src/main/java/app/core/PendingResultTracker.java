/*
 * Keeps weak registries of in-flight pending results and task holders, each stored with a flag for
 * whether it requires Google Play services, and cancels or fails them in bulk. Tracking an entry
 * also attaches a listener that is given both the tracker and the entry. cancelAll acts only on
 * flagged entries and uses a cancel status, while forceCancelAll acts on every entry and uses a
 * connection-lost status.
 */
package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class PendingResultTracker {
   final Map<BasePendingResult<?>, Boolean> pendingResults;
   final Map<ResultHolder2<?>, Boolean> pendingTasks;

   public PendingResultTracker() {
      // Weak keys let results that nothing else references drop out without explicit removal; the
      // synchronized wrapper guards single calls but not iteration.
      Map map = Collections.synchronizedMap(new WeakHashMap());
      this.pendingResults = map;
      map = Collections.synchronizedMap(new WeakHashMap());
      this.pendingTasks = map;
   }

   final void trackResult(final BasePendingResult<? extends Result> result, boolean requiresGooglePlayServices) {
      this.pendingResults.put(result, requiresGooglePlayServices);
      result.ˊ(new PendingResultListener(this, result));
   }

   final <TResult> void trackTask(final ResultHolder2<TResult> task, boolean requiresGooglePlayServices) {
      this.pendingTasks.put(task, requiresGooglePlayServices);
      task.getTask().addListener(new TaskCompletionListener(this, task));
   }

   final boolean hasPending() {
      return !this.pendingResults.isEmpty() || !this.pendingTasks.isEmpty();
   }

   public final void cancelAll() {
      this.cancelPending(false, ApiClient4.CANCEL_ALL_STATUS);
   }

   public final void forceCancelAll() {
      this.cancelPending(true, PendingResultTracker2.CONNECTION_LOST_STATUS);
   }

   private void cancelPending(boolean force, Status status) {
      Map<BasePendingResult<?>, Boolean> pendingResults;
      synchronized (this.pendingResults) {
         // Each map is copied under its own lock, so iteration cannot clash with concurrent
         // changes and the cancel and fail calls below run outside the lock.
         pendingResults = new HashMap<>(this.pendingResults);
      }
      Map<ResultHolder2<?>, Boolean> pendingTasks;
      synchronized (this.pendingTasks) {
         pendingTasks = new HashMap<>(this.pendingTasks);
      }

      for (Map.Entry<BasePendingResult<?>, Boolean> entry : pendingResults.entrySet()) {
         if (force || entry.getValue()) {
            entry.getKey().ॱॱ(status);
         }
      }

      for (Map.Entry<ResultHolder2<?>, Boolean> entry : pendingTasks.entrySet()) {
         if (force || entry.getValue()) {
            entry.getKey().fail(new StatusException(status));
         }
      }
   }
}
