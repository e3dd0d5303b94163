package app.core;

/**
 * The samples of one channel of a session over a window of its time axis: values[0 .. mLength)
 * of the channel type typeCode (44 latitude, 45 longitude, 6 course, ...), loaded for
 * [loadedStartTime, loadedEndTime] of a series that spans [startTime, endTime]. An axis series
 * (time or distance) is ascending. The native engine creates them (JniApiA.j).
 */
public final class DataSeries {
    public final int typeCode;
    public final double startTime;
    public final double endTime;
    public final double loadedStartTime;
    public final double loadedEndTime;
    public double[] values;
    public int mLength;
    /** SeriesPathRenderer's cache: the window start it last searched and the index it found. */
    public double lastX = Double.NaN;
    public int lastIndex;

    public DataSeries(int typeCode, double startTime, double endTime, double loadedStartTime,
            double loadedEndTime, double[] values) {
        this.typeCode = typeCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.loadedStartTime = loadedStartTime;
        this.loadedEndTime = loadedEndTime;
        this.values = values;
        this.mLength = values != null ? values.length : 0;
    }

    /**
     * In an ascending series, the first index whose value is at least value, or with floor the
     * last index whose value is at most value; Integer.MAX_VALUE when there is none.
     */
    public int indexOf(boolean floor, double value) {
        if (values == null || mLength == 0 || Double.isNaN(value)) {
            return Integer.MAX_VALUE;
        }
        int low = 0;
        int high = mLength - 1;
        int found = Integer.MAX_VALUE;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (floor ? values[mid] <= value : values[mid] >= value) {
                found = mid;
                if (floor) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            } else if (floor) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return found;
    }

    /** The value a fraction of the way from sample index - 1 to sample index. */
    public double interpolate(int index, double fraction) {
        if (values == null || index < 1 || index >= mLength) {
            return Double.NaN;
        }
        double previous = values[index - 1];
        return previous + (values[index] - previous) * fraction;
    }
}
