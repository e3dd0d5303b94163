/*
 * Presents one entry of the browser's current folder as a list item. Image metadata arrives in two
 * steps: hasViewport asks the list to run getViewportLoader, and its result comes back through
 * setViewport, which stores it on the entry and tells the callback to refresh. After that,
 * hasImage turns true and getImageLoader fetches the thumbnail. select either descends into a
 * folder by pushing a level on the browser's stack or returns the chosen file through the
 * navigator.
 */
package app.core;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class FileItem implements ThumbnailItem
{
    private final FileBrowserAdapter browser;
    private SpinnerBinder entry;
    private ItemCallback callback;

    public FileItem(FileBrowserAdapter browser, SpinnerBinder entry, ItemCallback callback)
	{
		this.browser = browser;
		this.entry = entry;
		this.callback = callback;
	}
	
    @Override
    public boolean hasOverlay() { return false; }

    @Override
    public void refresh() {}

    @Override
    public Task<ViewportState> getViewportLoader()
	{
		AbstractThumbnailCache cache = this.browser.app.getAnalyticsTracker();
		Task<ViewportState> callbacks = new Task<ViewportState>(cache.dispatcher);
		callbacks.action = new ViewportStateTask(cache, Collections.<ViewportState>emptyList(), this.entry.dataSource);
		return callbacks;
	}

    @Override
    public void setViewport(ViewportState viewport)
	{
		this.entry.styleSource = viewport;
		this.callback.onLoadStateChanged();
	}

    /**
     * True only while no viewport has been stored, so the viewport is requested once per image
     * entry; non-image files never get one.
     */
    @Override
    public boolean hasViewport() { return this.entry.styleSource == null && FileUtils2.isImageFile(this.entry.dataSource.getName()); }

    @Override
    public boolean hasImage() { return this.entry.styleSource != null && FileUtils2.isImageFile(this.entry.dataSource.getName()); }

    @Override
    public Task<PixelBuffer> getImageLoader() { return this.browser.app.getAnalyticsTracker().loadThumbnailAsync(this.entry.dataSource); }

	@Override
	public Factory getActionFactory() {
		return null;
	}

	@Override
    public int getChannelIcon() { return 0; }

	@Override
    public int getRotation() { return 0; }

	@Override
    public String getTitle() { return this.entry.dataSource.getName(); }

	@Override
    public String getLinkedText() { return null; }

	/**
	 * Joins size, dimensions and duration with commas on the first line and puts the date on a
	 * second line. A Long.MAX_VALUE from length or lastModified means unknown and omits that part.
	 * For a 640x480 image with known size and date, the result is the size, then ", 640x480", a
	 * newline and the date.
	 */
	@Override
    public String getFileInfo()
	{
		String details = "";

		if (this.entry.dataSource.length() != Long.MAX_VALUE)
			details = details + this.browser.app.getLocaleFormatter().formatSize(this.entry.dataSource.length());

		if (this.entry.styleSource != null) {
			if (this.entry.styleSource.width > 0 && this.entry.styleSource.height > 0) {

				if (details.length() > 0)
					details = details + ", ";

				details = details + String.format(Locale.US, "%dx%d", this.entry.styleSource.width, this.entry.styleSource.height);
			}

			// A NaN zoom means there is no duration, so nothing is appended.
			if (!Double.isNaN(this.entry.styleSource.zoom)) {

				if (details.length() > 0)
					details = details + ", ";

				details = details + this.browser.app.getLocaleFormatter().formatDurationShort(this.entry.styleSource.zoom);
			}
		}

		if (this.entry.dataSource.lastModified() != Long.MAX_VALUE) {

			if (details.length() > 0)
				details = details + "\n";

			details = details + this.browser.app.getLocaleFormatter().formatDate(new Date(this.entry.dataSource.lastModified()));
		}

		return details;
	}

	@Override
    public String getGroupTitle() { return null; }

	@Override
    public String getDescription() { return null; }

	/**
	 * Returns the upper-cased text after the last dot, so "photo.jpg" gives "JPG". A name with no
	 * dot, or whose only dot is first such as ".profile", gives null; a trailing dot gives an
	 * empty string.
	 */
	@Override
    public String getThumbnailText(boolean small)
	{
		String name = this.entry.dataSource.getName();
		int index;
		String extension;

		if (name != null && (index = name.lastIndexOf('.')) > 0)
			extension = name.substring(index + 1);
		else
			extension = null;

		return extension != null ? extension.toUpperCase() : null;
	}

	@Override
	public Action2 getChannelAction()
	{
		final FileItem item = this;

		return new Action2()
		{
			@Override
			public boolean isVisible() { return false; }

			@Override
			public void execute(Object parameter)
			{
			}
		};
	}

	@Override
	public Action2 getOverflowAction()
	{
		final FileItem item = this;

		return new Action2()
		{
			@Override
			public boolean isVisible() { return false; }

			@Override
			public void execute(Object parameter)
			{
			}
		};
	}

	@Override
	public ActionProvider getActions() { return null; }

	@Override
	public boolean isExpanded() { return false; }

	@Override
    public boolean isFolder() { return this.entry.dataSource.isFolder(); }

	@Override
	public void select()
	{
		FileBrowserAdapter browser = this.browser;
		SpinnerBinder entry = this.entry;

		if (entry.dataSource.isFolder()) {
			// Descend into the folder
			browser.stack.add(new FileBrowserAdapter.FolderLevel(entry.dataSource));
			// Reloading before notifying lets the listener see the new level's items, or an empty
			// list if that level's permission is missing.
			browser.reloadCurrent();
			browser.listener.onChanged();
		} else {
			// Return the chosen file to the caller
			KeyValueStore result = browser.app.createEmptyBundleHolder();
			// The file is returned as its URI under the "selectedFile" key and saved before the
			// navigator closes.
			result.putString("selectedFile", entry.dataSource.toUri());
			browser.navigator.save(result);
			browser.navigator.close();
		}
	}
}
