/*
 * Deletes one source by passing it to deleteSources as a one-element list, then completes its
 * target with that boolean result and no error.
 */
package app.core;

import java.util.Collections;

public final class DeleteSourcesTask extends AbstractTask<Boolean> {
	private AbstractThumbnailCache owner;
	private CacheSource source;

	public DeleteSourcesTask(AbstractThumbnailCache cache, CacheSource source) {
		owner = cache;
		this.source = source;
	}

	@Override
	public final void execute() {
		Boolean result = AbstractThumbnailCache.deleteSources(owner, Collections.singletonList(source));
		if (target != null) {
			target.complete(result, null);
			target = null;
		}
	}
}
