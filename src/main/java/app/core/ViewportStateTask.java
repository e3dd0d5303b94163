/*
 * Runs resolveResult on the owner for one source against the stores and completes with the
 * ViewportState, which may be a cached one.
 */
package app.core;

import java.util.List;

public final class ViewportStateTask extends AbstractTask<ViewportState> {
	private AbstractThumbnailCache owner;
	private List stores;
	private CacheSource source;

	public ViewportStateTask(AbstractThumbnailCache cache, List stores, CacheSource source) {
		owner = cache;
		this.stores = stores;
		this.source = source;
	}

	@Override
	public final void execute() {
		ViewportState result = owner.resolveResult(stores, source);
		if (target != null) {
			target.complete(result, null);
			target = null;
		}
	}
}
