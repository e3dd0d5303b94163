package app.core;

import java.io.File;
import java.util.HashMap;

final class VideoSessionPresenter$3 implements Task.ResultCallback {
    private VideoSessionPresenter presenter;
    private QueryBuilder selectedItem;

    VideoSessionPresenter$3(VideoSessionPresenter presenter, QueryBuilder selectedItem) {
        this.presenter = presenter;
        this.selectedItem = selectedItem;
    }

    /**
     * Renames each record whose key maps to a file and saves its timeline. The list is rebuilt
     * only if something mapped. A flag is shown when the selected item's key got no file.
     */
    @Override
    public final void onResult(Object mapping, Exception error) {
        HashMap<String, File> mappedFusions = (error == null && mapping != null) ? (HashMap<String, File>) mapping : new HashMap<String, File>();
        presenter.refreshing = false;

        for (QueryBuilder item : presenter.items) {
            String key = item.getSourceId();
            if (key != null) {
                File mappedFile = mappedFusions.get(key);
                if (mappedFile != null) {
                    item.record.session.renameVideo(item.record, item.record.cameraFolder, mappedFile.getName());
                    item.record.session.save();
                }
            }
        }

        if (mappedFusions.size() > 0) {
            presenter.refreshItems();
        }
        else {
            presenter.adapter.onLoadStateChanged();
        }

        if (mappedFusions.get(selectedItem.getSourceId()) == null) {
            presenter.view.setFlag(presenter.app.getPrefs().getString(10, 643, ""), true);
        }
    }
}
