package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Picks the devices whose channels the sessions recorded.
 */
public final class ChannelFilter {
    private ChannelFilter() {
    }

    public static final class Selector2 {
        private Selector2() {
        }

        /**
         * The devices of the sessions as selectors without an id (model, type, index), so that
         * each resolves in every session (DeviceRegistry.resolveId); only devices of the listed
         * types, in the order of that list, or every device when types is null.
         */
        public static Collection<DeviceInfo> select(Collection<TrackSession> sessions, Collection<Integer> types) {
            final List<DeviceInfo> found = new ArrayList<DeviceInfo>();
            for (final TrackSession session : sessions) {
                if (session == null || session.summary == null) {
                    continue;
                }
                synchronized (session.summary) {
                    for (final DeviceInfo device : session.summary.devicesById.values()) {
                        final DeviceInfo selector = new DeviceInfo(Integer.MAX_VALUE, device.model, device.type, device.index);
                        if ((types == null || types.contains(device.type)) && !found.contains(selector)) {
                            found.add(selector);
                        }
                    }
                }
            }
            Collections.sort(found, new DeviceInfo.DeviceComparator());
            if (types == null) {
                return found;
            }
            // Stable by type rank: the list order first, then DeviceComparator within a type.
            final List<Integer> order = new ArrayList<Integer>(types);
            final LinkedHashSet<DeviceInfo> result = new LinkedHashSet<DeviceInfo>();
            for (final Integer type : order) {
                for (final DeviceInfo selector : found) {
                    if (selector.type == type) {
                        result.add(selector);
                    }
                }
            }
            return result;
        }
    }
}
