/*
 * Reads an IBinder from a Bundle. On API 18 and later it calls Bundle.getBinder directly; below
 * that level it falls back to a reflective lookup of the older getIBinder method.
 */
package app.core;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class BundleCompat
{
    public static IBinder getBinder(Bundle extras, String name)
	{
        return Build.VERSION.SDK_INT >= 18 ? extras.getBinder(name) : Reflection.getBinderReflective(extras, name);
    }

    static class Reflection {
        private static Method getBinderMethod;
        private static boolean reflectionChecked;
        /**
         * The method is looked up only once and then cached. If the lookup fails, or a later
         * invocation throws, the cached method becomes null and every later call returns null
         * without retrying.
         */
        public static IBinder getBinderReflective(Bundle extras, String name) {
            if (!reflectionChecked) {
                try {
                    getBinderMethod = Bundle.class.getMethod("getIBinder", new Class[]{String.class});
                    getBinderMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {}
                reflectionChecked = true;
            }
            if (getBinderMethod != null)
                try { return (IBinder) getBinderMethod.invoke(extras, name); } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) { getBinderMethod = null; }
            return null;
        }
    }
}
