/*
 * Process-wide singleton that binds and unbinds services on a caller's Context. It refuses a bind
 * when the intent names an explicit component whose package PackageUtil reports as blocked.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.List;

public final class ServiceBinder implements DriveCallbacks {
    private final List<String> allowedPackages;
    private final List<String> blockedPackages;
    private final List<String> trustedCallers;
    private final List<String> knownCallers;
    private static volatile ServiceBinder sInstance;
    private static final Object sLock = new Object();

    public static ServiceBinder getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first read see a fully
        // built instance, and the second check under sLock stops two threads from both creating
        // one.
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new ServiceBinder();
                }
            }
        }
        return sInstance;
    }

    private ServiceBinder() {
        allowedPackages = Collections.emptyList();
        blockedPackages = Collections.emptyList();
        trustedCallers = Collections.emptyList();
        knownCallers = Collections.emptyList();
    }

    public boolean bindService(Context context, Intent intent, ServiceConnection conn, int flags) {
        // The context's runtime class name is passed on as the caller name.
        String className = context.getClass().getName();
        return bindServiceNamed(context, className, intent, conn, flags);
    }

    @SuppressLint("UntrackedBindService")
    public void unbindService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    public boolean bindServiceNamed(Context context, String callerName, Intent intent, ServiceConnection connection, int flags) {
        boolean blocked = false;
        ComponentName identity = intent.getComponent();
        // Only explicit intents are checked; an intent without a component skips the block check
        // and goes straight to bindService.
        if (identity != null) {
            String packageName = identity.getPackageName();
            blocked = PackageUtil.isPackageBlocked(context, packageName);
        }
        if (blocked) {
            // A blocked package returns false without calling context.bindService, so this call
            // never hands the connection to the system.
            return false;
        }
        return context.bindService(intent, connection, flags);
    }
}
