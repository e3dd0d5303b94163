/*
 * Imports a shared file into the presenter's import folder. On creation the activity pulls an
 * input stream from the incoming intent's content or file URI, accepting only names ending in
 * ".rcz", and finishes at once if none can be opened. It empties or creates the import folder,
 * then starts a background FileCopyTask whose handle is kept in the presenter's copyTask.
 * updateProgressDialog shows a progress dialog while copyTask is set, and cancelling that dialog
 * stops the copy and clears the folder again.
 */
package com.valrinia.app.ui.sharing;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.valrinia.pro.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.core.BackgroundWork;
import app.core.AppSingleton;
import app.core.FileCopyTask;
import app.core.FileUtils;
import app.core.BaseActivity;
import app.core.ViewTag;
import app.core.Presenter;
import app.core.ProgressDialogFragment;
import app.core.ShareInPresenter;
import app.core.TaskBuilder;
import app.core.TaskExecutor;

/**
 *  Activity for incoming session import intents.
 */
public class ShareInActivity extends BaseActivity
  implements ShareInPresenter.ShareInView, DialogInterface.OnCancelListener
{
  private ProgressDialogFragment progressDialog;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Everything below casts and dereferences the presenter, so nothing can run without one.
    if (presenter == null) {
      return;
    }

    // A dialog fragment restored under this tag belonged to an earlier activity instance, so it is
    // pointed back at this one to route cancel events here.
    progressDialog = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("progressDialog");
    if (progressDialog != null) {
      progressDialog.listener = this;
    }

    boolean is_file_import = true;
    InputStream input_stream = getInputStream();
    if (input_stream == null) {
      is_file_import = false;
    }
    if (!is_file_import) {
      finish();
      return;
    }

    // Copy the shared file into the import folder unless a copy is already running.
    ShareInPresenter share_presenter = (ShareInPresenter) presenter;
    // When a copy is already running, the stream just opened is not needed and is closed in the
    // else branch.
    if (share_presenter.copyTask == null) {
      // Leftovers from an earlier import are removed first; if that fails, the stream is closed so
      // it is not leaked and an error is shown instead of copying.
      if (!FileUtils.INSTANCE.clearDirectory(share_presenter.importDir, true, true)) {
        closeStream(input_stream);
        share_presenter.view.refresh();
        share_presenter.view.showError(share_presenter.environment.getMessages().get(10, 2401, ""), true);
        return;
      }
      if (!share_presenter.importDir.isDirectory() && !share_presenter.importDir.mkdirs()) {
        closeStream(input_stream);
        share_presenter.view.refresh();
        share_presenter.view.showError(share_presenter.environment.getMessages().get(10, 2401, ""), true);
        return;
      }
      if (input_stream != null) {
        TaskExecutor executor = share_presenter.taskExecutor;
        BackgroundWork work = new BackgroundWork(new FileCopyTask(input_stream, share_presenter.importDir));
        TaskBuilder builder = new TaskBuilder<>(executor);
        builder.work = work;
        // The returned handle is what updateProgressDialog and onCancel test, and CopyCallback
        // gets the presenter so it can act on the same state.
        share_presenter.copyTask = builder.start(new ShareInPresenter.CopyCallback(share_presenter));
      }
    }
    else {
      closeStream(input_stream);
    }
  }

  @Override public final Presenter createPresenter(ViewTag args) {
    return new ShareInPresenter(AppSingleton.getInstance(), args, this);
  }

  /**
   * Keeps the dialog in step with copyTask: it is dismissed once the task is cleared and created
   * once a task exists with no dialog shown.
   */
  @Override public final void updateProgressDialog() {
    if ((((ShareInPresenter) presenter).copyTask == null) && (progressDialog != null)) {
      progressDialog.dismiss();
      progressDialog = null;
    }

    if ((((ShareInPresenter) presenter).copyTask != null) && (progressDialog == null)) {
      progressDialog = ProgressDialogFragment.newInstance();

      String message = getResources().getString(R.string.share_in_progress_text);
      if (progressDialog.getDialog() != null) {
        ((ProgressDialog) progressDialog.getDialog()).setMessage(message);
      }
      // Values are also put in the fragment arguments, since the dialog may not exist yet when
      // these calls run.
      progressDialog.getArguments().putString("message", message);

      // A cancellable dialog lets the user abort the copy, which reaches onCancel through the
      // listener set below.
      progressDialog.setCancelable(true);

      if (progressDialog.getDialog() != null) {
        ((ProgressDialog) progressDialog.getDialog()).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      }
      progressDialog.getArguments().putInt("style", ProgressDialog.STYLE_HORIZONTAL);

      progressDialog.show(getFragmentManager(), "progressDialog");

      if (progressDialog.getDialog() != null) {
        ((ProgressDialog) progressDialog.getDialog()).setProgressStyle(ProgressDialog.STYLE_SPINNER);
      }
      progressDialog.getArguments().putInt("style", ProgressDialog.STYLE_SPINNER);

      progressDialog.listener = this;
    }
  }

  /**
   * Returns null on any rejected intent, so the caller can finish without importing.
   */
  private InputStream getInputStream() {

    InputStream result = null;

    Intent intent = getIntent();
    if (intent.getAction() == null) {
      return null;
    }

    intent.getType();
    String uri_scheme = intent.getScheme();
    Uri data_uri = intent.getData();
    if ((data_uri == null) || (uri_scheme == null)) {
      return null;
    }

    String data_uri_file_name = null;
    // File URIs take their name from the last path segment; content URIs ask the provider for its
    // display name.
    if (uri_scheme.equals(ContentResolver.SCHEME_FILE)) {
      List<String> path_segments = data_uri.getPathSegments();
      if (path_segments.size() > 0) {
        data_uri_file_name = path_segments.get(path_segments.size() - 1);
      }
    }
    else if (uri_scheme.equals(ContentResolver.SCHEME_CONTENT)) {
      try {
        Cursor cursor = getContentResolver().query(data_uri,
            new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
          try {
            if (cursor.moveToFirst()) {
              int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
              if (index >= 0) {
                data_uri_file_name = cursor.getString(index);
              }
            }
          }
          finally {
            cursor.close();
          }
        }
      }
      catch (Exception ex) {
        // Ignore.
      }
    }

    if (data_uri_file_name != null) {
      String extension = null;
      int period = data_uri_file_name.lastIndexOf('.');
      // The period must not be the first character: "data.RCZ" yields "RCZ" and passes, while
      // ".rcz" yields no extension and is rejected.
      if (period > 0) {
        extension = data_uri_file_name.substring(period + 1);
      }
      if ((extension == null) || (!extension.toLowerCase().equals("rcz"))) {
        return null; // Invalid data_uri_file_name.
      }
    }

    // Only content and file schemes are opened; any other scheme returns null.
    if (ContentResolver.SCHEME_CONTENT.equals(uri_scheme)
        || ContentResolver.SCHEME_FILE.equals(uri_scheme)) {
      try {
        result = getContentResolver().openInputStream(data_uri);
      }
      catch (FileNotFoundException fnfe) {
        fnfe.getMessage();
      }
      catch (SecurityException se) {
        se.getMessage();
      }
    }

    return result;
  }

  /**
   * A failed close is ignored because the stream is being abandoned anyway.
   */
  private static void closeStream(InputStream stream) {
    try {
      stream.close();
    }
    catch (IOException ioe) {
      // Ignore.
    }
  }

  @Override public void onCancel(DialogInterface dialog) {
    ShareInPresenter share_presenter = (ShareInPresenter) presenter;
    share_presenter.view.setBusy(false);
    if (share_presenter.copyTask != null) {
      // Clearing copyTask lets updateProgressDialog dismiss the dialog later, and clearing the
      // folder removes any partly copied file.
      share_presenter.copyTask.cancel();
      share_presenter.copyTask = null;
    }
    FileUtils.INSTANCE.clearDirectory(share_presenter.importDir, true, true);
    share_presenter.view.refresh();
  }
}
