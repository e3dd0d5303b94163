package app.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Backup screen: queues a backup of the app's data as a BackupRcz export, or opens the export
 * queue. The backup's file name starts with "backup_", which is how imports tell a backup from a
 * session archive.
 */
public final class BackupPresenter extends Presenter {
    public final AppContext context;
    public final HomeNavigator navigator;
    final BackupView view;

    public BackupPresenter(AppContext context, HomeNavigator navigator, BackupView view) {
        this.context = context;
        this.navigator = navigator;
        this.view = view;
    }

    @Override
    public final AppContext getSessionInfo() {
        return this.context;
    }

    @Override
    public final HomeNavigator getErrorInfo() {
        return this.navigator;
    }

    @Override
    public final void refresh() {
        this.view.attachListeners();
    }

    /**
     * Name of a new backup, for example "backup_2024-05-01_14-30-00".
     */
    static String newBackupName() {
        return "backup_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    public interface BackupView {
        void attachListeners();
    }

    /**
     * Opens the export queue as it is.
     */
    public static final class QueueAction extends Action2 {
        private final BackupPresenter presenter;

        public QueueAction(BackupPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public final void execute(Object arg) {
            this.presenter.navigator.openDetails(ExportFactory.buildItemBundle(this.presenter.context, null));
        }
    }

    /**
     * Adds a backup to the export queue and opens the queue, where it is started.
     */
    public static final class ExportAction extends Action2 {
        private final BackupPresenter presenter;

        public ExportAction(BackupPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public final void execute(Object arg) {
            RecordingSession2 backup = RecordingSession2.forBackup(newBackupName());
            this.presenter.navigator.openDetails(ExportFactory.buildItemBundle(this.presenter.context, backup));
        }
    }
}
