/*
 * Holds a fragment context and a client factory, and names the Google Play services stats service
 * component. resultFromStatus maps a Status to an ErrorStatusResult when its ₛˑ field is set, and
 * to a plain CameraResult otherwise.
 */
package app.core;

import android.content.ComponentName;

import com.google.android.gms.common.api.Status;

public final class StatsServiceHelper {
    public static final ComponentName STATS_SERVICE= new ComponentName("com.google.android.gms", "com.google.android.gms.common.stats.GmsCoreStatsService");
    public DisplayUtil.FragmentContext callback;
    public ClientFactory client;

    public StatsServiceHelper(final DisplayUtil.FragmentContext callback, final ClientFactory client) {
        this.client = client;
        this.callback = callback;
    }

    /**
     * Leaves callback and client null until they are assigned directly.
     */
    public StatsServiceHelper() {}

    public static CameraResult resultFromStatus(final Status status) {
        final boolean b = status.ₛˑ != null;
        CameraResult errorStatusResult;
        if (b) {
            errorStatusResult = new ErrorStatusResult(status);
        }
        else {
            errorStatusResult = new CameraResult(status);
        }
        return errorStatusResult;
    }

    public interface ClientFactory {
        <T extends ApiClient> T create();
    }
}
