/*
 * Lets the user pick a file by asking the host navigator to browse a folder, then reports the
 * chosen file to a listener when saved state comes back. refresh raises a pending flag and hands
 * the host a bundle naming the folder and whether folders are shown; restoreState acts only while
 * that flag is set. addListener must run before a result with a selected file arrives.
 */
package app.core;

public final class FolderBrowserEntry implements FileSource {
    private boolean awaitingResult;
    private FileSource.Listener listener;
    private final String mName;
    private final AppContext storage;
    private final HomeNavigator callback;
    private final String startPath;
    private final CacheSource folder;
    private final boolean showFolders;
    private final boolean selectable;

    public FolderBrowserEntry(AppContext storage, HomeNavigator callback, String startPath, String name, CacheSource folder, boolean showFolders, boolean selectable) {
        this.storage = storage;
        this.callback = callback;
        this.startPath = startPath;
        this.mName = name;
        this.folder = folder;
        this.showFolders = showFolders;
        this.selectable = selectable;
    }

    @Override
    public final String getName() {
        return mName;
    }

    @Override
    public final void refresh() {
        awaitingResult = true;

        HomeNavigator host = callback;

        AppContext context = storage;

        CacheSource folder = this.folder;
        boolean showFolders = this.showFolders;

        KeyValueStore bundle = context.createEmptyBundleHolder();
        bundle.putString("folder", folder.toUri());
        bundle.putBoolean("showFolders", showFolders);
        host.saveAs(bundle);
    }

    @Override
    public final void restoreState(KeyValueStore bundle) {
        // Results arriving without a preceding refresh are ignored; the flag is cleared even when
        // no file was chosen, so only one result is handled per refresh.
        if (awaitingResult) {
            awaitingResult = false;

            CacheSource selected = null;

            String selectedFile = bundle.getString("selectedFile");
            if (selectedFile != null) {
                selected = FilePaths.parse(selectedFile);
            }

            if (selected != null) {
                listener.onFileLoaded(this, selected);
            }
        }
    }

    @Override
    public final void addListener(FileSource.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean isLoaded() {
        // Fixed at construction; nothing here changes it.
        return selectable;
    }
}
