package app.core;

import android.widget.SeekBar;

/**
 * Hands a SeekBar's moves to a ProgressItem: a move by the user sets the item's progress, a touch
 * starts and ends it.
 */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final ProgressItem model;

    public SeekBarListener(ProgressItem model) {
        this.model = model;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            this.model.setProgress(SeekBarBinder.toModel(this.model, progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.model.onStart();
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        this.model.onStop();
    }
}
