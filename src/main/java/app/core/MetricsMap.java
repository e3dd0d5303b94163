/*
 * Holds numeric metrics keyed by integer id and exposes them read-only. toString formats them with
 * keys such as "metric3" for id 3, and copyTo merges them into another instance.
 */
package app.core;

import android.annotation.SuppressLint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MetricsMap extends BaseInfo
{
    private Map<Integer, Double> metrics;
    
    @SuppressLint({ "UseSparseArrays" })
    public MetricsMap() {
        this.metrics = new HashMap<Integer, Double>(4);
    }
    
    @Override
    public final String toString() {
        final HashMap<String, Double> hashMap = new HashMap<String, Double>();
        for (final Map.Entry<Integer, Double> entry : this.metrics.entrySet()) {
            hashMap.put("metric" + entry.getKey(), entry.getValue());
        }
        return formatMap(hashMap);
    }
    
    public final Map<Integer, Double> getMetrics() {
        return Collections.unmodifiableMap(this.metrics);
    }
    
    @Override
    public final void copyTo(final BaseInfo baseInfo) {
        // The target must be a MetricsMap or the cast throws ClassCastException. Matching keys are
        // overwritten and other keys kept, so {1:2.0, 3:4.0} given {1:5.0} becomes {1:5.0, 3:4.0}.
        final MetricsMap metricsMap = (MetricsMap)baseInfo;
        metricsMap.metrics.putAll(this.metrics);
    }
}
