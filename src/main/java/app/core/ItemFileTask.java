/*
 * Completes with the file of the given source. The source is cast to AbstractIdentifiedItem
 * without a check, so any other type throws.
 */
package app.core;

import java.io.File;

public final class ItemFileTask extends AbstractTask<File> {
	private AbstractThumbnailCache owner;
	private CacheSource source;

	public ItemFileTask(AbstractThumbnailCache cache, CacheSource source) {
		owner = cache;
		this.source = source;
	}

	@Override
	public final void execute() {
		File result = ((AbstractIdentifiedItem) source).getFile();
		if (target != null) {
			target.complete(result, null);
			target = null;
		}
	}
}
