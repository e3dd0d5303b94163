/*
 * Callbacks that report a job's completion and decide whether a start id should be retried.
 */
package app.core;

import android.app.job.JobParameters;

public interface JobServiceCallback {
    void onJobFinished(JobParameters jobParameters, boolean needsRescheduled);

    boolean shouldRetry(int startId);
}
