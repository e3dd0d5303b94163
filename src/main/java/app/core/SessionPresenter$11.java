package app.core;

import java.io.File;

public final class SessionPresenter$11 extends MenuAction {
    final SessionPresenter page;

    public SessionPresenter$11(SessionPresenter sessionpresenter) {
        this.page = sessionpresenter;
    }


    @Override
    public final boolean isVisible() {
        // Shown only in lap mode, with no task running and the navigator ready.
        return SessionPresenter.isLapMode(page) && SessionPresenter.getSession(page).task == null && SessionPresenter.getNavigator(page).isReady();
    }

    @Override
    public final void execute(Object action) {
        // Writable sessions ask before deleting. Read-only sessions instead offer to clear
        // generalShowExample and leave.
        boolean complete = !SessionPresenter.getSession(page).data.readOnly;
        if (complete) {
            SessionPresenter.getNavigator(page).askChoice(SessionPresenter.getContext(page).getStrings().getString(10, 0x201, ""),
                  SessionPresenter.getContext(page).getStrings().getString(10, 0x202, ""), new Navigator.ConfirmListener() {
                @Override
                public final void onConfirm() {
                    // The session is closed before its folder is deleted.
                    SessionPresenter.closeSession(page);
                    FolderCache cache = SessionPresenter.getContext(page).getStorage().folderCache;
                    File file = new File(SessionPresenter.getSession(page).data.directory);
                    // drop the cached entry of the session folder before it is deleted
                    if (FileUtil.isInside(file, cache.rootFolder) && FileUtil.isDirectory(file)) {
                        // Cache keys are absolute paths with a trailing separator, so the key is
                        // built the same way.
                        String path = new StringBuilder().append(file.getAbsolutePath()).append(File.separator).toString();
                        FolderCache.Entry entry = cache.entries.get(path);
                        if (entry != null) {
                            // The entry is removed from both the list and the map so the two stay
                            // consistent.
                            cache.entryList.remove(entry);
                            cache.entries.remove(path);
                        }
                    }
                    SessionPresenter.getContext(page).getSessionStore()
                            .delete(SessionPresenter.getContext(page).getAndroidContext(), SessionPresenter.getSession(page));
                    // The page is left only after the delete, because it no longer has a session
                    // to show.
                    SessionPresenter.getNavigator(page).goBack();
                }
            });
        } else {
            SessionPresenter.getNavigator(page).askChoice(SessionPresenter.getContext(page).getStrings().getString(10, 0x5df, ""),
                  SessionPresenter.getContext(page).getStrings().getString(10, 0x5e0, ""), new Navigator.ConfirmListener() {
                @Override
                public final void onConfirm() {
                    SessionPresenter.getContext(page).settings.putBoolean("generalShowExample", false);
                    SessionPresenter.getNavigator(page).goBack();
                }
            });
        }
    }
}
