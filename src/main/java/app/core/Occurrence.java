package app.core;

public final class Occurrence {
    public final Clip series;
    public double start;
    final double length;
    public double peak;
    public double weight;

    public Occurrence(
            final Clip series,
            final double start,
            final double length,
            final double peak,
            final double weight
    ) {
        this.series = series;
        this.start = start;
        this.length = length;
        this.peak = peak;
        this.weight = weight;
    }

    public final double getEnd() {
        // A NaN start or length gives a NaN end. Every comparison with NaN is false, so the end
        // checks never treat such an interval as disjoint.
        if (Double.isNaN(this.start) || Double.isNaN(this.length)) return Double.NaN;
        return this.start + this.length;
    }

    // True unless the two intervals overlap and the other one takes precedence.
    public final boolean overlaps(final Occurrence other) {
        final boolean result;

        // The same series, or ends that merely touch (end equal to start), count as no conflict.
        if (other.series == this.series ||
                other.getEnd() <= this.start ||
                this.getEnd() <= other.start
        ) result = true;
        else if (this.series.shared != other.series.shared)
            result = this.series.shared;
        else if (this.series.locked != other.series.locked)
            result = this.series.locked;
        else if ((this.series != null &&
                this.series.stats.enabled) !=
                (other.series != null &&
                        other.series.stats.enabled)
        ) result = this.series != null &&
                this.series.stats.enabled;
        else if (this.start != other.start)
            result = this.start > other.start;
        else if (this.series == null || other.series == null)
            result = false;
        else {
            final Clip c1 = this.series;
            final Clip c2 = other.series;
            final String w1 = c1.name;
            final String w2 = c2.name;
            final int cmp = w1 != null && w2 != null ? w1.compareTo(w2) :
                    w1 == null && w2 == null ? 0 :
                            (w1 == null ? -1 : 1);
            result = cmp < 0;
        }

        return result;
    }
}
