/*
 * Holds one static executor that all callers share for transformation work; idle threads end after
 * 60 seconds, and waiting tasks queue without limit.
 */
package app.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool for transformations. Run with at most 4 threads.
 *
 */
public final class TransformExecutor {
	private static final ExecutorService executor = new ThreadPoolExecutor(0, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("GAC_Transform"));

	public static ExecutorService getExecutor() {
		return executor;
	}
}
