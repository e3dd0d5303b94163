/*
 * Runs attachEntries on the owner for the given stores and clips, then completes its target once
 * with the resulting list and no error.
 */
package app.core;

import java.util.List;

public final class AttachEntriesTask extends AbstractTask<List<Clip>> {
	private AbstractThumbnailCache owner;
	private List stores;
	private List spans;

	public AttachEntriesTask(AbstractThumbnailCache cache, List stores, List spans) {
		owner = cache;
		this.stores = stores;
		this.spans = spans;
	}

	@Override
	public final void execute() {
		List<Clip> result = owner.attachEntries(stores, spans);
		if (target != null) {
			target.complete(result, null);
			target = null;
		}
	}
}
