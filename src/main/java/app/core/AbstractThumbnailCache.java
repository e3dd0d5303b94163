/*
 * Works out display state and thumbnails for video sources found across a list of file stores, for
 * subclasses that supply decodeThumbnail and fillMetadata. resolveResult builds a ViewportState
 * per source and keeps readable ones in resultCache, reusing an entry while its file's length is
 * unchanged. Thumbnails for readable sources are stored as JPEG files in the primary storage
 * thumbnail directory and tracked in fileCache. Remote thumbnails are fetched over HTTP. Slow work
 * is wrapped in Task objects run by dispatcher, and the small task classes beside this one call
 * these methods. The entries map is read under a lock on itself.
 */
package app.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class AbstractThumbnailCache {
	static final String TAG = AbstractThumbnailCache.class.getSimpleName();
	final AppContext config;
	/**
	 * Namespace key to remote service. getEntry and findMissingKeys lock on this map itself, so
	 * any other access should lock it too.
	 */
	final HashMap<String, RemoteVideoService> entries;
	/**
	 * Built lazily from a listing of the thumbnail directory on the first readable load. Setting
	 * it to null forces a fresh listing on the next call.
	 */
	private FileLruCache fileCache;
	public final Scheduler dispatcher;
	private final HttpClient httpClient;
	/**
	 * Holds up to 300 states keyed by source, and only for readable sources. resolveResult reuses
	 * an entry only while its file exists and its length equals the stored timestamp.
	 */
	private LruCache<CacheSource, ViewportState> resultCache;

	public AbstractThumbnailCache(AppContext context) {
		config = context;
		this.resultCache = new LruCache<>(300);
		this.entries = new HashMap<>();
		dispatcher = new Scheduler(context.getFileHelper(), true, TAG, true);
		this.httpClient = context.createTrackSession(dispatcher, 15000, 10000);
	}

	/**
	 * Deletes the file behind each readable source and returns false if any delete fails. Readable
	 * sources are cast to LocalFile without a check. For example, with two readable files where
	 * the second delete fails, the result is false.
	 */
	static boolean deleteSources(AbstractThumbnailCache cache, List<CacheSource> itemsToDelete) {
		boolean result = true;
		for (CacheSource source : itemsToDelete) {
			if (source.isReadable()) {
				LocalFile file = (LocalFile) source;
				if (file.file.delete()) {
					file.file.getAbsolutePath();
					continue;
				}
				file.file.getAbsolutePath();
				result = false;
			}
		}
		// Second pass over registered namespaces: only initialized adapters are checked, and one
		// that is not connected sets the result false however many sources match its label.
		for (String namespace : cache.entries.keySet()) {
			RemoteVideoService adapter = cache.getEntry(namespace);
			if (adapter == null || !adapter.isInitialized())
				continue;
			ArrayList<CacheSource> currentNamespaceSources = new ArrayList<>();
			for (CacheSource cacheSource : itemsToDelete) {
				if (!(cacheSource instanceof AbstractIdentifiedItem))
					continue;
				if (((AbstractIdentifiedItem) cacheSource).label.equals(namespace))
					currentNamespaceSources.add(cacheSource);
			}
			if (!adapter.isConnected())
				result = false;
		}
		return result;
	}

	/**
	 * An archive source is swapped for the same-named file found in stores, falling back to the
	 * source itself. Timestamp holds the file length and duration its last-modified time. For
	 * example, with a cached timestamp of 1000 and a file now 1200 bytes long, the entry is
	 * removed and rebuilt.
	 */
	final ViewportState resolveResult(List<FileStore> stores, CacheSource source) {
		List<String> namespaces = collectKeys(stores);
		findMissingKeys(namespaces);

		CacheSource current = source;
		if (current.isArchive()) {
			current = findFile(stores, source.getName());
			if (current == null)
				current = source;
		}
		ViewportState output = new ViewportState();
		output.style = current;
		output.showLabels = current.isVirtual();
		boolean readable = current.isReadable();
		if (readable) {
			ViewportState state = resultCache.get(current);
			if (state != null) {
				// Recomputed on every hit because the file may have been deleted since the entry
				// was cached.
				state.showGrid = state.style != null && state.style.exists();
				if (state.showGrid && state.timestamp == state.style.length()) {
					return state;
				}
				/* file changed? refresh data */
				resultCache.remove(current);
			}
		}
		// CachedFile states are filled by the ApiSession registered for its contentId.
		// RemoteFileEntry only gets enabled=false. Any other source is filled from file attributes
		// plus the subclass's fillMetadata.
		if (current instanceof CachedFile) {
			CachedFile entry = (CachedFile) current;
			ApiSession source2 = config.getLogSessionManager().getSession(entry.contentId);
			if (source2 != null) {
				output.showGrid = current.exists();
				output.timestamp = current.length();
				output.duration = current.lastModified();
				source2.createFile(output, entry);
			} else {
				/* no source registered for this content */
				output.showGrid = false;
			}
			output.enabled = false;
		} else if (current instanceof RemoteFileEntry) {
			output.enabled = false;
		} else {
			output.showGrid = current.exists();
			output.timestamp = current.length();
			output.duration = current.lastModified();
			fillMetadata(output);
		}
		// Non-readable sources are never cached, so they are rebuilt on every call.
		if (readable)
			resultCache.put(current, output);

		return output;
	}

	/**
	 * resolveResult never returns null, so every clip is kept in input order. Its length becomes
	 * zoom when the file exists and 60.0 otherwise, so a missing file gives 60.0.
	 */
	public final List<Clip> attachEntries(List<FileStore> stores, List<Clip> entries) {
		List<Clip> filteredEntries = new ArrayList<>();
		for (Clip entry : entries) {
			ViewportState state = resolveResult(stores, new DrawableFactory(entry.name));
			if (state != null) {
				if (state != null) {
					entry.stats = state;
					entry.length = state.showGrid ? state.zoom : 60.0;
				}
				filteredEntries.add(entry);
			}
		}
		return filteredEntries;
	}

	public final void pruneCache(List<FileStore> stores, RecordingSession session) {
		List<String> itemNames = new ArrayList<>();
		// Only linked videos with a filename are candidates for deletion.
		for (TrackSession track : session.getTracks(true, true, false, true)) {
			for (ProgramItem item : track.session.videos) {
				if (item.isLinked && item.filename != null)
					itemNames.add(item.filename);
			}
		}
		if (itemNames.size() > 0) {
			List<String> usedItems = collectKeys(stores);
			// usedItems is computed on the calling thread before the task is built, so the task
			// sees the store keys as they were at this moment.
			Task<Boolean> task = new Task<>(dispatcher);
			task.action = new AbstractTask<Boolean>() {
				@Override
				public final void execute() {
					findMissingKeys(usedItems);
					Boolean res = true;
					if (target != null) {
						target.complete(res, null);
						target = null;
					}
				}
			};
			task.subscribe(new Task.ResultCallback() {
				@Override
				public final void onResult(Object result, Exception error) {
					// Names not found in any store are skipped. Only sources that findFile
					// resolves are deleted.
					final List<CacheSource> filesToDelete = new ArrayList<>();
					for (String item : itemNames) {
						CacheSource source = findFile(stores, item);
						if (source != null) {
							filesToDelete.add(source);
						} else {
							String tag = TAG;
						}
					}
					// The delete itself is handed to the dispatcher's worker rather than run
					// inside the result callback.
					dispatcher.worker.post(new Runnable() {
						@Override
						public final void run() {
							deleteSources(AbstractThumbnailCache.this, filesToDelete);
						}
					});
				}
			});
		}
	}

	/**
	 * Readable sources go through the on-disk cache, others are decoded directly each time. Any
	 * exception yields null.
	 */
	private PixelBuffer loadThumbnail(CacheSource source) {
		PixelBuffer output;
		try {
			if (source.isReadable()) {
				FileStore index = config.findPrimaryStorageDir();
				if (index == null)
					return null;

				File thumbDir = index.getVideoThumbnailsDir();

				/* directory was just created: the cached listing is stale */
				if (!thumbDir.isDirectory() && thumbDir.mkdirs()) {
					fileCache = null;
				}
				if (fileCache == null) {
					fileCache = new FileLruCache();
					File[] items = thumbDir.listFiles();
					if (items != null) {
						for (File item : items) {
							fileCache.put(item.getName(), item);
						}
					}
				}
				if (!source.exists())
					return null;

				// Locale.US keeps the digits ASCII. For example, hashCode 42 and name clip.mp4
				// give thumb_42_clip.mp4.jpg, so a source with a different hash gets a separate
				// file.
				String thumbFilename = String.format(Locale.US, "thumb_%d_%s.%s", source.hashCode(), source.getName(), "jpg");
				File thumbFile = (File) fileCache.get(thumbFilename);
				// On a miss, the subclass decodes the thumbnail and its chroma plane bytes are
				// written out. The file is registered in fileCache only after the write succeeds,
				// and the decoded buffer is returned either way.
				if (thumbFile == null || !thumbFile.exists()) {
					output = decodeThumbnail(source);
					if (output != null) {
						byte[] data = output.getChromaPlane();
						if (data != null) {
							thumbFile = new File(thumbDir, thumbFilename);
							OutputStream stream = null;
							try {
								stream = new FileOutputStream(thumbFile);
								stream.write(data);
								fileCache.put(thumbFilename, thumbFile);
							} catch (IOException e) {
							} finally {
								if (stream != null) {
									try {
										stream.close();
									} catch (IOException ignored) {
									}
								}
							}
						}
					}
				} else {
					output = config.getImageSourceFactory().decodeFile(thumbFile);
				}
			} else {
				output = decodeThumbnail(source);
			}
		} catch (Exception e) {
			output = null;
		}
		return output;
	}

	/**
	 * Called by resolveResult for sources that are neither CachedFile nor RemoteFileEntry, after
	 * exists, length and last-modified are set.
	 */
	protected abstract void fillMetadata(ViewportState viewportState);

	/**
	 * A RemoteFileEntry with a download URL is fetched with GET, and the continuation decodes the
	 * body on a dispatcher task only for status 200 with no error. Otherwise it completes with
	 * null and the error. A RemoteFileEntry without a URL, or with a malformed one, falls through
	 * to a task already completed with null. Every other source gets a dispatcher task that runs
	 * loadThumbnail.
	 */
	public final Task<PixelBuffer> loadThumbnailAsync(CacheSource source) {
		Task<PixelBuffer> task;
		if (source instanceof RemoteFileEntry) {
			RemoteFileEntry state = (RemoteFileEntry) source;
			if (state.downloadUrl != null) {
				try {
					return httpClient.execute(HttpClient.HttpMethod.GET, new URL(state.downloadUrl), null, null, null, null, state.isPending()).then(new Task.Continuation() {
						@Override
						public final Object apply(Object input) {
							HttpClient.HttpResponse response = (HttpClient.HttpResponse) input;
							Task responseTask = new Task<>(dispatcher);
							responseTask.action = new AbstractTask<PixelBuffer>() {
								@Override
								public final void execute() {
									if (response.statusCode == 200 && response.error == null) {
										PixelBuffer output = config.getImageSourceFactory().decodeData(response.body);
										if (target != null) {
											target.complete(output, null);
											target = null;
										}
									} else {
										Exception error = response.error;
										if (target != null) {
											target.complete(null, error);
											target = null;
											if (error != null) {
												// onFailed runs only for a transport error, not for a
												// bare non-200 status.
												onFailed();
											}
										}
									}
								}
							};
							return responseTask;
						}
					});
				} catch (MalformedURLException e) {
				}
			}
			// Reached when downloadUrl is null or new URL threw, so the caller still gets a
			// finished task instead of an exception.
			task = new Task<>(dispatcher);
			task.result = null;
			task.completed = true;
		} else {
			AbstractTask<PixelBuffer> taskObject = new AbstractTask<PixelBuffer>() {
				@Override
				public final void execute() {
					PixelBuffer output = loadThumbnail(source);
					if (target != null) {
						target.complete(output, null);
						target = null;
					}
				}
			};
			task = new Task<>(dispatcher);
			task.action = taskObject;
		}
		return task;
	}

	protected abstract PixelBuffer decodeThumbnail(CacheSource source);

	/**
	 * Stores are tried in order, and within each store a file on disk beats cached metadata. The
	 * first match is returned, or null when none matches. Metadata is consulted only for a
	 * StorageLocation whose data source count equals 6 and whose metadata is present.
	 */
	public static CacheSource findFile(List<FileStore> stores, String name) {
		for (FileStore store : stores) {
			File dir = store.getSourceFile();
			if (dir != null) {
				File file = new File(dir, name);
				if (file.exists()) {
					return new LocalFile(file);
				}
			}
			if (!(store instanceof StorageLocation))
				continue;
			ApiSession apiSource = ((StorageLocation) store).dataSource;
			if (apiSource.getCount() != 6 || apiSource.getMetadata() == null)
				continue;
			for (CachedFile cachedFile : apiSource.getMetadata().files) {
				if (cachedFile.name.equals(name))
					return cachedFile;
			}
		}
		return null;
	}

	/**
	 * Never returns null. A StorageLocation lists its metadata files under the same count and
	 * metadata condition as findFile. A directory lists non-empty, non-hidden files of a supported
	 * video format. Any other store gives an empty list.
	 */
	public static List<CacheSource> listEntries(FileStore store) {
		ArrayList<CacheSource> list;
		if (store instanceof StorageLocation) {
			list = new ArrayList<>();
			ApiSession apiSource = ((StorageLocation) store).dataSource;
			if (apiSource.getCount() == 6 && apiSource.getMetadata() != null) {
				list.addAll(apiSource.getMetadata().files);
			}
		} else if (store.getSourceFile() != null) {
			list = new ArrayList<>();
			File[] files = store.getSourceFile().listFiles();
			if (files != null) {
				for (File file : files) {
					boolean supported = FileTypeHelper.getVideoFormat(file.getName()) != VideoFormat.Other;
					boolean hidden = file.getName().startsWith(".");
					if (file.length() > 0L && supported && !hidden) {
						list.add(new LocalFile(file));
					}
				}
			}
		} else {
			list = new ArrayList<>();
		}
		return list;
	}

	public static List<String> collectKeys(List<FileStore> stores) {
		ArrayList<String> keys = new ArrayList<>();
		for (Object store : stores) {
		}
		return keys;
	}

	final void findMissingKeys(List<String> keys) {
		List<String> missing = new ArrayList<>();
		// Checks the keys against entries while holding the map's lock, the same lock getEntry
		// takes.
		synchronized (entries) {
			for (String key : keys) {
				if (entries.get(key) == null) {
					missing.add(key);
				}
			}
		}
		missing.size();
	}

	/**
	 * Returns null for a key with no registered service.
	 */
	public final RemoteVideoService getEntry(String key) {
		RemoteVideoService entry;
		synchronized (entries) {
			entry = entries.get(key);
		}
		return entry;
	}

	/**
	 * Looks up, on the dispatcher, which of the keys have no registered source yet, then
	 * completes with true.
	 */
	static final class MissingKeysTask extends AbstractTask<Boolean> {
		private final AbstractThumbnailCache owner;
		private final List<String> keys;

		MissingKeysTask(AbstractThumbnailCache cache, List<String> keys) {
			owner = cache;
			this.keys = keys;
		}

		@Override
		public final void execute() {
			owner.findMissingKeys(keys);
			if (target != null) {
				target.complete(Boolean.TRUE, null);
				target = null;
			}
		}
	}

	/**
	 * Holds up to 100 thumbnail files by name. onEntryRemoved deletes the backing file of each
	 * entry that leaves the cache.
	 */
	static final class FileLruCache extends LruCache {
		@Override
		public final void onEntryRemoved(Object key, Object value) {
			if (((File) value).delete()) {
				String tag = AbstractThumbnailCache.TAG;
			}
		}

		public FileLruCache() {
			super(100);
		}
	}

}
