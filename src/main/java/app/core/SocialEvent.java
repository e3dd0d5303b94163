/*
 * Holds a social interaction's network, action and target as analytics parameters. toString
 * renders them through formatMap, and copyInto merges them into another SocialEvent.
 */
package app.core;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class SocialEvent extends AnalyticsParams {

    public String network;
    public String action;
    public String target;

    @Override
    public final String toString() {
        Map<String, String> map = new HashMap<>();
        map.put("network", network);
        map.put("action", action);
        map.put("target", target);

        return formatMap(map);
    }

    @Override
    public final void copyInto(AnalyticsParams unknownDest) {
        // The destination must also be a SocialEvent, otherwise the cast throws
        // ClassCastException.
        SocialEvent dest = (SocialEvent) unknownDest;

        // Only non-empty values are copied, so a null or empty field here leaves the destination's
        // value unchanged.
        if (!TextUtils.isEmpty(network)) dest.network = network;
        if (!TextUtils.isEmpty(action)) dest.action = action;
        if (!TextUtils.isEmpty(target)) dest.target = target;
    }
}
