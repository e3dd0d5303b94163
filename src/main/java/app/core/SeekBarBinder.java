package app.core;

import android.view.View;
import android.widget.SeekBar;

/**
 * Shows a ProgressItem on a SeekBar. The bar has STEPS steps over the item's 0..getMax() range.
 */
public final class SeekBarBinder {
    static final int STEPS = 1000;

    private SeekBarBinder() {
    }

    public static void bind(SeekBar seekBar, ProgressItem model) {
        seekBar.setVisibility(model.isVisible() ? View.VISIBLE : View.GONE);
        seekBar.setEnabled(model.isEnabled());
        seekBar.setMax(STEPS);
        float max = model.getMax();
        float progress = model.getProgress();
        seekBar.setProgress(max > 0.0f && !Float.isNaN(progress) ? Math.round(progress / max * STEPS) : 0);
    }

    static float toModel(ProgressItem model, int progress) {
        return (float) progress / STEPS * model.getMax();
    }
}
