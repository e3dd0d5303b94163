/*
 * Turns a File from the previous task into a start time. A non-null file gets a dispatcher task
 * that reads it through ExportLocations, falling back to OverlayRenderer.parseTimestamp when that
 * returns Long.MAX_VALUE. A null file gives a task already completed with Long.MAX_VALUE.
 */
package app.core;

import java.io.File;

public final class StartTimeContinuation implements Task.Continuation {
	private AbstractThumbnailCache owner;

	public StartTimeContinuation(AbstractThumbnailCache cache) {
		owner = cache;
	}

	@Override
	public final Object apply(Object value) {
		File input = (File) value;
		Task<Long> task;
		if (input != null) {
			AbstractTask<Long> taskObject = new AbstractTask<Long>() {
				@Override
				public final void execute() {
					long startTime = ExportLocations.readStartTime(input);
					if (startTime == Long.MAX_VALUE)
						startTime = OverlayRenderer.parseTimestamp(input);
					if (target != null) {
						target.complete(startTime, null);
						target = null;
					}
				}
			};
			task = new Task<>(owner.dispatcher);
			task.action = taskObject;
		} else {
			task = new Task<>(owner.dispatcher);
			task.result = Long.MAX_VALUE;
			task.completed = true;
		}
		return task;
	}
}
