package app.core;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Progress dialog of a share, rebuilt from its arguments (message, style, progress, max,
 * cancelable) when the screen is recreated. Cancelling it goes to the listener.
 */
public final class ShareProgressDialog extends DialogFragment {
    public DialogInterface.OnCancelListener listener;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(arguments.getString("message"));
        dialog.setProgressStyle(arguments.getInt("style", ProgressDialog.STYLE_SPINNER));
        dialog.setMax(arguments.getInt("max", 0));
        dialog.setProgress(arguments.getInt("progress", 0));
        setCancelable(arguments.getBoolean("cancelable", true));
        return dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.listener != null) {
            this.listener.onCancel(dialog);
        }
    }
}
