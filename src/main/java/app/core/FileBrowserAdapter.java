/*
 * Drives a folder browser that lets the user pick a file. A stack of folder levels records the
 * descent path, and the top level supplies the items the list shows. restoreState seeds the stack
 * from the "folder" argument, FileItem.select pushes levels and goBack pops them. Before listing,
 * each reload checks the permission that the current folder's type needs, using the app's timer
 * provider. The listener is notified after every change so the view can redraw.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FileBrowserAdapter extends Presenter implements FileListSource, PermissionRequest.PermissionCallback {
    final AppContext app;
    final HomeNavigator navigator;
    /**
     * Navigation path: index 0 is the starting folder and the last element is the folder shown.
     * Every method that reads the top assumes the stack is non-empty, which restoreState ensures.
     */
    public ArrayList<FolderLevel> stack;
    ChangeListener listener;
    /**
     * Whether the current folder may be listed; reloadCurrent sets it from the permission checks.
     */
    public boolean filesVisible;

    private boolean showFolders;
    private boolean started;

    public FileBrowserAdapter(final AppContext app, final HomeNavigator navigator, final ChangeListener listener) { this.stack = new ArrayList<FolderLevel>(); this.app = app; this.navigator = navigator; this.listener = listener; }

    @Override
    public final AppContext getSessionInfo() {
        return this.app;
    }

    @Override
    public final HomeNavigator getErrorInfo() {
        return this.navigator;
    }

    @Override
    public boolean restoreState(final KeyValueStore arguments, final KeyValueStore savedState) {
        CacheSource currentFolder = FilePaths.parse(arguments.getString("folder"));
        this.showFolders           = arguments.getBoolean("showFolders", false);
        this.stack.add(new FolderLevel(currentFolder));
        this.reloadCurrent();
        return true;
    }

    @Override
    public void resume() {
        // Registration comes before the permission request so that onResolved reaches this adapter
        // when the answer arrives; pause removes it again.
        this.app.getTimerProvider().callbacks.add(this);
        this.listener.onChanged();
        if (!this.started) {
            this.started = true;
            // Only the first resume asks for both permissions. Later resumes reload, unless a
            // request is still pending, in which case onResolved will reload.
            this.app.getTimerProvider().requestAll(this.navigator, PermissionRequest.Permission.IosPhotos, PermissionRequest.Permission.AndroidWriteExternalStorage);
            this.listener.onChanged();
        } else if (this.app.getTimerProvider().requested) {
            this.listener.onChanged();
        } else {
            this.reloadCurrent();
            this.listener.onChanged();
        }
    }

    @Override public void      pause() { this.app.getTimerProvider().callbacks.remove(this); }
    @Override public void onResolved() { this.reloadCurrent(); this.listener.onChanged(); }

	@Override
	public int getItemCount() {
		return (stack.get(stack.size() - 1).items.size());
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public ThumbnailItem createViewHolder(int index, ThumbnailItem.ItemCallback listener) {

		final FileItem holder = new FileItem(this, this.stack.get(this.stack.size() - 1).items.get(index), listener);

		return holder;
	}

	/**
	 * Returns true when already at the starting folder, telling the caller that nothing was
	 * popped; otherwise it drops the top level and returns false.
	 */
	public boolean goBack() {
        if (this.stack.size() != 1) {
            this.stack.remove(this.stack.size() - 1);
            this.listener.onChanged();
            return false;
        }
        return true;
    }

    public static final class FolderLevel {
        public final CacheSource folder;
        public final List<SpinnerBinder> items;

        FolderLevel(CacheSource folder) {
            this.items = new ArrayList<SpinnerBinder>();
            this.folder = folder;
        }

        /**
         * Rebuilds items from the folder's children, sorted with folders first and then by name; a
         * non-folder or a null child list leaves items empty.
         */
        final void load(boolean showFolders) {
            this.items.clear();
            if (this.folder.isFolder()) {
                List<CacheSource> children = this.folder.listChildren(showFolders);
                if (children != null) {
                    for (CacheSource child: children)
                        this.items.add(new SpinnerBinder(child));
                    Collections.sort(this.items, new Comparator<SpinnerBinder>() {
                        @Override
                        public int compare(SpinnerBinder o1, SpinnerBinder o2) {
                            if (o1.dataSource.isFolder() != o2.dataSource.isFolder())
                                return o1.dataSource.isFolder() ? -1 : +1;
                            return o1.dataSource.getName().compareTo(o2.dataSource.getName());
                        }
                    });
                }
            }
        }
    }

    public interface ChangeListener { void onChanged(); }

    final void reloadCurrent() {
        FolderLevel currentLevel = this.stack.get(this.stack.size() - 1);
        // The photos permission is needed only for AbstractIdentifiedItem folders and the storage
        // permission only for LocalFile folders, so other folder types are always visible. When
        // hidden, load is skipped and items keep whatever they held before.
        this.filesVisible = (this.app.getTimerProvider().isGranted(PermissionRequest.Permission.IosPhotos) || !(currentLevel.folder instanceof AbstractIdentifiedItem))
                         && (this.app.getTimerProvider().isGranted(PermissionRequest.Permission.AndroidWriteExternalStorage) || !(currentLevel.folder instanceof LocalFile));
        if (this.filesVisible)
            currentLevel.load(this.showFolders);
    }

public static final class ReloadAction extends CheckableItem2
{
    private FileBrowserAdapter browser;

    public ReloadAction(FileBrowserAdapter browser)
	{
		this.browser = browser;
	}

    @Override
    public void execute(Object parameter)
	{
		this.browser.navigator.close();
	}
}
}
