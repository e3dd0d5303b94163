package app.core;

import java.util.Locale;

/**
 * One row of the export queue: the item's texts and the row's actions (open its menu, cancel the
 * running export, share, delete, retry). Rows listen to the queue screen for progress.
 */
public final class ExportItemPresenter implements ExportFactory.Listener {
    public final ExportFactory screen;
    public final RecordingSession2 session;
    public final HomeNavigator view;
    final ExportItemView row;

    public ExportItemPresenter(ExportFactory screen, RecordingSession2 session, ExportItemView row) {
        this.screen = screen;
        this.session = session;
        this.view = screen.view;
        this.row = row;
    }

    @Override
    public final void onListChanged() {
        this.row.bind();
    }

    /**
     * State of the item: waiting, exporting, its file size once done, or why it failed.
     */
    public final String getFileInfoText() {
        if (this.session.isStarted()) {
            return "Exporting";
        }
        ExportBase.ExportStatus result = this.session.getResult();
        switch (result) {
            case Pending:
                return "Waiting";
            case Ok:
            case OkSplit:
                return formatSize(this.session.getFileSize());
            case Cancelled:
                return "Cancelled";
            default:
                return "Failed (" + result.name() + ")";
        }
    }

    /**
     * Progress of the running export, with the expected size once it can be told.
     */
    public final String getProgressText() {
        int position = this.screen.selectedPosition;
        int count = this.screen.selectedCount;
        String text = RecordingSession2.percent(position, count) + "%";
        long expected = this.session.estimateFullSize(position, count);
        if (expected > 0) {
            text += " / " + formatSize(expected);
        }
        return text;
    }

    static String formatSize(long bytes) {
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.US, "%.1f kB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    public interface ExportItemView {
        void showOverflowMenu(Object anchor);

        void bind();
    }

    /**
     * Opens the row's menu; not while the item is being exported.
     */
    public final class OverflowClickHandler extends Action2 {
        @Override
        public final boolean isVisible() {
            return !ExportItemPresenter.this.session.isStarted();
        }

        @Override
        public final void execute(Object anchor) {
            ExportItemPresenter.this.row.showOverflowMenu(anchor);
        }
    }

    /**
     * Stops the export that is running; the queue screen stays open.
     */
    public final class CancelClickHandler extends Action2 {
        @Override
        public final boolean isVisible() {
            return ExportItemPresenter.this.session.isStarted();
        }

        @Override
        public final void execute(Object arg) {
            ExportItemPresenter.this.screen.setStopping(false);
        }
    }

    /**
     * Shares the exported file.
     */
    public final class ShareHandler extends CheckableItem2 {
        @Override
        public final boolean isEnabled() {
            return ExportItemPresenter.this.session.hasOutputFile();
        }

        @Override
        public final void execute(Object arg) {
            RecordingSession2 item = ExportItemPresenter.this.session;
            String mimeType = FileTypeHelper.getMimeTypeForFormat(item.getFormat(), item.getVideoFormat());
            ExportItemPresenter.this.view.shareFile(item.getFileName(), mimeType, item.getFile(), null, null);
        }
    }

    /**
     * Removes the item from the queue, with its file.
     */
    public final class DeleteHandler extends CheckableItem2 {
        @Override
        public final boolean isEnabled() {
            return !ExportItemPresenter.this.session.isStarted();
        }

        @Override
        public final void execute(Object arg) {
            ExportQueue queue = ExportItemPresenter.this.screen.queue;
            ExportQueue.deleteOutput(ExportItemPresenter.this.session);
            queue.items.remove(ExportItemPresenter.this.session);
            queue.save();
            ExportItemPresenter.this.screen.refreshIfNotPaused();
        }
    }

    /**
     * Puts a failed or cancelled item back in line, to run with the next start.
     */
    public final class RetryHandler extends CheckableItem2 {
        @Override
        public final boolean isEnabled() {
            return ExportItemPresenter.this.session.isDone() && !ExportItemPresenter.this.session.hasOutputFile();
        }

        @Override
        public final void execute(Object arg) {
            ExportItemPresenter.this.session.resetWithResult(ExportBase.ExportStatus.Pending);
            ExportItemPresenter.this.screen.queue.save();
            ExportItemPresenter.this.screen.refreshIfNotPaused();
        }
    }
}
