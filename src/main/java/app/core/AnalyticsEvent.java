/*
 * Holds an analytics event's category, action, label and numeric value and renders them through
 * the base class's format as a keyed map. copyTo merges this event into another one, overwriting
 * only the fields that are set here, so unset fields keep the target's values.
 */
package app.core;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsEvent extends BaseInfo {

    @Override
    public final String toString() {
        final Map<String, Object> info = new HashMap<>();
        info.put("category", category);
        info.put("action", action);
        info.put("label", label);
        info.put("value", value);
        return format(info);
    }

    private String category;
    private String action;
    private String label;
    private long value;

    public final String getCategory() {
        return category;
    }

    public final String getAction() {
        return action;
    }

    public final String getLabel() {
        return label;
    }

    public final long getValue() {
        return value;
    }

    @Override
    public final void copyTo(final BaseInfo backup) {
        // The cast throws ClassCastException if backup is not an AnalyticsEvent.
        final AnalyticsEvent e = (AnalyticsEvent) backup;
        if (!TextUtils.isEmpty(category)) {
            e.category = category;
        }
        if (!TextUtils.isEmpty(action)) {
            e.action = action;
        }
        if (!TextUtils.isEmpty(label)) {
            e.label = label;
        }
        // Zero counts as unset, so a real value of 0 is never copied over a non-zero target value.
        if (value != 0L) {
            e.value = value;
        }
    }
}
