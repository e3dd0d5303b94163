package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valrinia.pro.R;

/**
 * Dialog for choosing one value of a list preference (ListPreference); a choice is handed back at
 * once under the request id it was opened with.
 */
public final class SingleChannelFragment extends CoDialogFragment<ListPreference> {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        initPresenter(savedInstanceState);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (this.presenter != null) {
            final ListPreferenceLabels labels = new ListPreferenceLabels(this.presenter);
            builder.setTitle(this.presenter.title);
            builder.setSingleChoiceItems(labels.getLabels().toArray(new String[0]), labels.getCount(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            labels.select(which);
                        }
                    });
            builder.setNegativeButton(R.string.alert_cancel_button, null);
        }
        return builder.create();
    }

    @Override
    protected final EditorPage createPresenter(ViewTag navigator) {
        return new ListPreference(AppSingleton.getInstance(), navigator);
    }
}
