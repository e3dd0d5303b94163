package app.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service whose binder hands out the service itself; the connection that binds it sets the
 * running flag when it makes the service foreground.
 */
public class ChartService extends Service {
    boolean running;
    private LocalBinder binder;

    @Override
    public void onCreate() {
        this.binder = new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarted after a kill. The intent is not read, so a null redelivery needs no handling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public final class LocalBinder extends Binder {
        final ChartService chartService = ChartService.this;
    }
}
