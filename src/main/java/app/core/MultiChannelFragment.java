package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valrinia.pro.R;

/**
 * Dialog for ticking several channels (ChannelPicker); OK hands the selection back under the
 * request id it was opened with.
 */
public final class MultiChannelFragment extends CoDialogFragment<ChannelPicker> {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        initPresenter(savedInstanceState);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ChannelPicker picker = this.presenter;
        if (picker != null) {
            final String[] titles = new String[picker.items.size()];
            final boolean[] checked = new boolean[picker.items.size()];
            for (int i = 0; i < titles.length; i++) {
                final ChannelToggle toggle = new ChannelToggle(picker, i);
                titles[i] = picker.items.get(i).title;
                checked[i] = toggle.isChecked();
            }
            builder.setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    new ChannelToggle(picker, which).setChecked(isChecked);
                }
            });
            builder.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ChannelSaveAction(picker).execute(null);
                }
            });
            builder.setNegativeButton(R.string.alert_cancel_button, null);
        }
        return builder.create();
    }

    @Override
    protected final EditorPage createPresenter(ViewTag navigator) {
        return new ChannelPicker(AppSingleton.getInstance(), navigator);
    }
}
