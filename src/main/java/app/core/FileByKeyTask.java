/*
 * Maps each wanted key to a source file whose udta metadata value equals that key, reading the
 * metadata from every usable source in turn. Only LocalFile and AbstractIdentifiedItem sources
 * provide a file, and others are skipped. A later source with the same key replaces an earlier one
 * in the map.
 */
package app.core;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public final class FileByKeyTask extends AbstractTask<HashMap<String, File>> {
	private AbstractThumbnailCache owner;
	private List sources;
	private List keys;

	public FileByKeyTask(AbstractThumbnailCache cache, List sources, List keys) {
		owner = cache;
		this.sources = sources;
		this.keys = keys;
	}

	@Override
	public final void execute() {
		HashMap<String, File> results = new HashMap<>();
		for (Object sourceObject : sources) {
			CacheSource source = (CacheSource) sourceObject;
			File output = (source instanceof LocalFile) ? ((LocalFile) source).file : ((source instanceof AbstractIdentifiedItem) ? ((AbstractIdentifiedItem) source).getFile() : null);
			if (output == null)
				continue;
			String namespace = OverlayRenderer.readUdtaMetadata(output);
			if (!keys.contains(namespace))
				continue;
			results.put(namespace, output);
			// Stops early once every key is found. If keys holds duplicates, for example [a, a],
			// the map never reaches that size and every source is scanned.
			if (results.size() == keys.size())
				break;
		}
		if (target != null) {
			target.complete(results, null);
			target = null;
		}
	}
}
