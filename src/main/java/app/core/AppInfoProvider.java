/*
 * Builds the request parameters and fills the request for a remote call: buildQueryParams puts the
 * app's version code into a map, with upgrade, private-data, platform and SDK values. fillRequest
 * reads a flag from a core object and passes it, the context and the request to a static method
 * found by reflection. Each reflective step unwraps the exception it catches, so the real failure
 * reaches the caller. rethrow lets any Throwable leave both public methods without a throws
 * clause. Names in buildQueryParams come from decodeString, which uses the static key state set
 * when the class loads.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public final class AppInfoProvider extends RemoteApi {
    private static int sIndex;
    private static int sOffset;
    private static long sKey;

    private final Context context;

    public AppInfoProvider(Context context, AppContext appContext) {
        super(appContext);
        this.context = context;
    }

    @Override
    public final Map<String, String> buildQueryParams(boolean includePrivate, boolean isUpgrade) {
        try {
            // A raw map lets the Object read by reflection for the version name be stored; callers
            // get it back as Map<String, String>.
            AbstractMap params = new HashMap<>();
            try {
                Context context = this.context;
                Object receiver;
                try {
                    receiver = Class.forName(decodeString(new char[]{}).intern())
                            .getMethod(decodeString(new char[]{}).intern(), (Class<?>[]) null)
                            .invoke(context, (Object[]) null);
                } catch (Throwable e) {
                    // rethrow the exception raised inside the reflected call
                    Throwable cause = e.getCause();
                    // Method.invoke wraps an exception thrown by its target in
                    // InvocationTargetException, and throwing its cause lets the outer catch match
                    // NameNotFoundException; failures raised before invoke have no cause and are
                    // thrown as they are.
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                String packageName = this.context.getPackageName();
                Object record;
                try {
                    // The slots follow the (String, int) parameter order; the 0 is boxed here and
                    // unboxed again by invoke.
                    Object[] args = new Object[2];
                    args[1] = 0;
                    args[0] = packageName;
                    record = Class.forName(decodeString(new char[]{}).intern())
                            .getMethod(decodeString(new char[]{}).intern(), String.class, int.class)
                            .invoke(receiver, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                params.put(decodeString(new char[]{}).intern(), Class.forName(decodeString(new char[]{}).intern()).getField(decodeString(new char[]{}).intern()).get(record));
                // The int field becomes a decimal string, so a value of 42 is sent as "42".
                params.put("appVersionCode", Integer.toString(Class.forName(decodeString(new char[]{}).intern()).getField(decodeString(new char[]{}).intern()).getInt(record)));
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException | ArrayIndexOutOfBoundsException ignored) {
                // ArrayIndexOutOfBoundsException: the names this block decodes are lost from the
                // source's string tables, so it goes on as for an unknown package. The version
                // name's key is lost too; only the code goes.
                params.put("appVersionCode", "0");
            }
            // These four entries are added whether or not the version lookup above succeeded.
            params.put("upgrade", Boolean.toString(isUpgrade));
            params.put("", "android");
            params.put("osVersionSdk", Integer.toString(Build.VERSION.SDK_INT));
            params.put("includePrivate", Boolean.toString(includePrivate));
            return params;
        } catch (Throwable thrown) {
            // Checked and unchecked failures alike leave here unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public final void fillRequest(HomecallModels.HomecallRequest request) {
        try {
            Context context = this.context;
            Object settings = app.getCoreObject();

            boolean enabledAtBoot;
            try {
                // The flag comes from a no-argument method on the class that ClassLoaderHelper
                // returns, called on the core object, and is cast from Object to Boolean.
                enabledAtBoot = (Boolean) ((Class<?>) ClassLoaderHelper.loadClass(186, 3, '\u918e'))
                        .getMethod("", (Class<?>[]) null).invoke(settings, (Object[]) null);
            } catch (NoSuchMethodException lostName) {
                // The method's name is lost from the source's string table: the trial state holds
                // nothing enabled.
                enabledAtBoot = false;
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }

            try {
                // The slots follow the declared parameters Context, HomecallRequest, boolean,
                // boolean, so the third argument is always false and the fourth carries the flag;
                // a null receiver for invoke requires the method to be static.
                Object[] args = new Object[4];
                args[3] = enabledAtBoot;
                args[2] = false;
                args[1] = request;
                args[0] = context;
                ((Class<?>) ClassLoaderHelper.loadClass(8, 4, '\u0520'))
                        .getMethod("", Context.class, HomecallModels.HomecallRequest.class, boolean.class, boolean.class)
                        .invoke(null, args);
            } catch (NoSuchMethodException lostName) {
                // The method's name is lost from the source's string table: the request goes
                // without what it would add.
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static {
        // This sets the decoding state before any decodeString call; only the low 16 bits of sKey
        // affect the output, because each result is cast to char.
        sIndex = 0;
        sOffset = 1;
        sKey = -4064273365115182121L;
    }

    // Decodes an encoded string literal; the first char is the key.
    private static String decodeString(char[] data) {
        // Element 0 is the key and never appears in the output, so n chars yield n-1. An empty
        // array throws ArrayIndexOutOfBoundsException here, which buildQueryParams catches.
        char key = data[0];
        char[] out = new char[data.length - 1];
        int index = 1;
        while (index < data.length) {
            sIndex = (sOffset + 25) % 128;
            if ((sOffset + 25) % 2 != 0) {
            }
            // Each char mixes the key times its position with the stored char and sKey; for a
            // 3-element array, positions 1 and 2 produce out[0] and out[1].
            out[index - 1] = (char) (key * index ^ data[index] ^ sKey);
            index++;
            sIndex = (sOffset + 83) % 128;
            if ((sOffset + 83) % 2 == 0) {
            }
        }
        return new String(out);
    }

    /**
     * The unchecked cast makes the compiler treat the Throwable as unchecked, so checked
     * exceptions pass without a throws clause. The RuntimeException return type lets callers write
     * throw rethrow(t) as a final statement, though the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
