/*
 * Finds the current process name from /proc once, caches it in static fields, and routes load
 * requests to one of two handlers by whether the request has settings. getProcessName looks up the
 * pid lazily, then reads the first line of /proc/<pid>/cmdline while StrictMode disk reads are
 * briefly allowed. A failed read yields null and leaves the name cache empty, so the next call
 * reads again with the cached pid. load casts its argument to ServerRequest, so any other
 * Connection type fails with ClassCastException.
 */
package app.core;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.annotation.Nullable;

public final class ProcessAwareInterceptor implements Loader {

    private final ResourceHub delegate;

    @Nullable
    public static String getProcessName() {
        if (cachedProcessName == null) {
            if (cachedPid == 0) {
                cachedPid = android.os.Process.myPid();
            }
            cachedProcessName = readProcessName(cachedPid);
        }
        return cachedProcessName;
    }

    @Nullable
    private static String readProcessName(int pid) {
        // A pid at or below zero returns null before any file is touched; the builder's initial
        // capacity of 25 covers "/proc/", a decimal pid and "/cmdline".
        if (pid <= 0) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = openReaderAllowingDiskReads(new StringBuilder(25).append("/proc/")
                    .append(pid).append("/cmdline").toString());
            return reader.readLine().trim();
        } catch (IOException e) {
            // Any IOException, including a missing /proc entry, becomes a null name; the finally
            // block still closes the reader if it was opened.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static BufferedReader openReaderAllowingDiskReads(String filePath)
            throws FileNotFoundException {
        // allowThreadDiskReads returns the thread's previous policy, and the finally restores it,
        // so relaxed reads last only while the file is opened.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            return new BufferedReader(new FileReader(filePath));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    private static String cachedProcessName = null;
    private static int cachedPid = 0;

    public ProcessAwareInterceptor(ResourceHub hub) {
        delegate = hub;
    }

    @Override
    public final Task<Reply> load(Connection params) {
        ServerRequest request = (ServerRequest) params;
        CameraControl manager = null;
        // A request with non-null settings goes to GattSession; every other request goes to
        // CameraController, and the chosen handler's connect supplies the task.
        if (request.settings != null) {
            manager = new GattSession(delegate, request);
        } else {
            manager = new CameraController(delegate, request);
        }
        if (manager != null) {
            return manager.connect(params);
        }
        // No handler: hand back an already finished task carrying an error result
        EmptyImplementation error = new EmptyImplementation();
        Scheduler scheduler = delegate.registry;
        Task<Reply> task = new Task<>(scheduler);
        task.error = error;
        task.completed = true;
        return task;
    }
}
