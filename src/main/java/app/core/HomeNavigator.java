package app.core;

import app.model.Task;

import java.io.File;
import java.util.Set;

/**
 * Calls a presenter makes on its host to open screens, show dialogs and deliver results.
 */
public interface HomeNavigator {
    void showDialog(Bundle2 bundle);

    void showList(Bundle2 bundle);

    void showNumber(Bundle2 bundle);

    void showText(Bundle2 bundle);

    void showTime(Bundle2 bundle);

    void showColor(Bundle2 bundle);

    void showFile(Bundle2 bundle);

    void showPassword(Bundle2 bundle);

    void showSwitch(Bundle2 bundle);

    void showTrack(Bundle2 bundle);

    void shareFile(String filename, String contentType, File file, String chooserTitle, String cancelMessage);

    /**
     * action runs on confirmation. The WithCancel variants add a callback for the negative choice.
     */
    void askConfirm(String title, String message, Callback action);

    void askConfirmWithCancel(String title, String message, Callback action, Callback negativeAction);

    void startPreference(Bundle2 bundle);

    void startPreferenceForResult(Bundle2 bundle, int requestCode);

    void openPreference(Bundle2 bundle);

    void openDetails(Bundle2 bundle);

    void openEditor(Bundle2 bundle);

    void openMap(Bundle2 bundle);

    void openUrl(String url);

    void askAction(String title, Callback first, Callback second);

    void saveAs(Bundle2 bundle);

    /**
     * Delivers a result bundle. InputPreferenceSave sends "id" and "value" and then calls close.
     */
    void save(Bundle2 bundle);

    void setNotice(String notice, boolean showProgress);

    void addPreference(Bundle2 bundle);

    void removePreference(Bundle2 bundle);

    void showError(Throwable throwable);

    void showInfo(Bundle2 bundle);

    void importFile(File file, String chooserTitle);

    void askChoice(String title, String message, Callback action);

    void askChoiceWithCancel(String title, String message, Callback action, Callback negativeAction);

    void askTriple(String title, Callback first, Callback second, Callback third);

    void setLocation(double latitude, double longitude);

    void setFlag(String flag, boolean enabled);

    void applyPreference(Bundle2 bundle);

    void showSummary(Bundle2 bundle);

    void askRename(String title, String cancelMessage, Callback action, Callback negativeAction);

    void setDirty(boolean dirty);

    void hideDialog(Bundle2 bundle);

    void reloadPreference(Bundle2 bundle);

    void validatePreference(Bundle2 bundle);

    void resetPreference(Bundle2 bundle);

    void commitPreference(Bundle2 bundle);

    void setEnabledFlag(String flag, boolean enabled);

    void showPreference(Bundle2 bundle);

    void showHelp(Bundle2 bundle);

    boolean isBusy();

    Set<Task> getRequestedPermissions();

    boolean isReady();

    boolean hasChanges();

    void refresh();

    boolean isActive();

    boolean isLoading();

    boolean isEmpty();

    void finish();

    void dismiss2();

    void clearErrors();

    int getPreferenceCount();

    void close();

    void notifyChanged();

    boolean canSave();

    /**
     * Single-method callback tied to one dialog choice.
     */
    interface Callback {
        void run2();
    }
}
