/*
 * Runnable that, when run, calls the given extractor media period's constructor lambda method.
 */
package app.core;

import com.google.android.exoplayer2.source.ExtractorMediaPeriod;

public final class PeriodStartTask implements Runnable {
    private final ExtractorMediaPeriod period;

    public PeriodStartTask(ExtractorMediaPeriod extractorMediaPeriod) {
        this.period = extractorMediaPeriod;
    }

    @Override
    public final void run() {
        this.period._lambda$new$0();
    }
}
