/*
 * Holds the value range of one chart axis and turns it into a pixel scale and a tick spacing.
 * Callers widen the range with extendRange first, then computeScale and computeStep read min and
 * max. Until a range is set both stay NaN, and computeStep then leaves hasTicks false.
 */
package app.core;

public final class AxisScale {

    public enum Alignment {
        Disabled, Left, Right
    }

    int axisIndex;
    Alignment side;
    boolean hasTicks;

    private double min;
    double max;
    double origin;
    double scale;
    double step;
    double firstTick;

    public AxisScale(int axisIndex, AxisScale.Alignment alignment) {
        this.axisIndex = axisIndex;
        this.side = alignment;
        this.min = this.max = Double.NaN;
        hasTicks = false;
    }

    public final void extendRange(double rangeMin, double rangeMax) {
        final double unit = 0.0005;

        // The first range gets 0.0005 of padding on each side, so a single value (rangeMin ==
        // rangeMax) still gives a non-zero span; later calls widen the range without padding.
        if (Double.isNaN(this.min) || Double.isNaN(this.max)) {
            this.min = rangeMin - unit;
            this.max = rangeMax + unit;
        } else {
            // Once a range exists, NaN bounds are ignored and the range only ever grows.
            if (!Double.isNaN(rangeMin) && this.min > rangeMin) {
                this.min = rangeMin;
            }
            if (!Double.isNaN(rangeMax) && this.max < rangeMax) {
                this.max = rangeMax;
            }
        }
    }

    public final void computeScale(float sizePx) {
        // Pixels per unit: 300px over the range 0..10 gives 30. The next line then sets origin to
        // 300/30 + 0 = 10, which always equals max.
        this.scale = sizePx / (this.max - this.min);
        this.origin = sizePx / this.scale + this.min;
    }

    public final void computeStep(FormatSettings2 strings,
                                   float sizePx, float targetPx) {
        this.hasTicks = false;

        if (!Double.isNaN(this.max) && !Double.isNaN(this.min)) {
            // Worked example: a span of 10 with sizePx 300 and targetPx 60 gives a raw step of 50,
            // which UnitTable then rounds using the axis unit type.
            final double rawStep = (this.max - this.min) * sizePx / targetPx;
            final double niceStep = UnitTable.niceStep(
                    rawStep, strings.unitTable.getUnitType(this.axisIndex)
            );

            if (niceStep != 0d) {
                this.step = niceStep;
                // Java's % keeps the sign of min, so this rounds toward zero to a multiple of the
                // step: 7.3 with step 2 gives 6, and -3 gives -2.
                this.firstTick = min - (min % niceStep);
                this.hasTicks = true;
            }
        }
    }

}
