package app.core;

import android.os.Build;
import android.view.LayoutInflater;

import java.lang.reflect.Field;

/**
 * Helper for accessing features in {@link LayoutInflater}.
 */
public final class LayoutInflaterCompat {

    /**
     * Sets a {@link LayoutInflater.Factory2} for the passed LayoutInflater. See
     * {@link LayoutInflater#setFactory2} for more information.
     * <p>On devices before API 21 the factory is additionally written into the
     * inflater's factory field by reflection.</p>
     */
    public static void setFactory(final LayoutInflater inflater, final LayoutInflater.Factory2 factory) {
        // setFactory2 throws IllegalStateException if this inflater already has a factory, so this
        // must be the first factory set on it.
        inflater.setFactory2(factory);

        if (Build.VERSION.SDK_INT < 21) {
            // The inflater may report a merged factory that wraps an earlier one. If that is a
            // Factory2, it is written instead, so both are kept.
            final LayoutInflater.Factory f = inflater.getFactory();
            if (f instanceof LayoutInflater.Factory2) {
                // Prefer the factory the inflater reports if it is a Factory2
                forceSetFactory2(inflater, (LayoutInflater.Factory2) f);
            } else {
                forceSetFactory2(inflater, factory);
            }
        }
    }

    private static Field sFactory2Field;
    private static boolean sReflectionChecked;

    /**
     * Writes the factory into the inflater's {@code mFactory2} field by reflection.
     */
    private static void forceSetFactory2(final LayoutInflater inflater, final LayoutInflater.Factory2 factory) {
        // The lookup runs once per process. If the field is missing, it stays null and later calls
        // do nothing.
        if (!sReflectionChecked) {
            try {
                sFactory2Field = LayoutInflater.class.getDeclaredField("mFactory2");
            } catch (NoSuchFieldException ignored) {
            }
            if (sFactory2Field != null) {
                sFactory2Field.setAccessible(true);
            }
            sReflectionChecked = true;
        }
        if (sFactory2Field != null) {
            try {
                // An access failure is ignored, which leaves only setFactory2's effect.
                sFactory2Field.set(inflater, factory);
            } catch (IllegalAccessException ignored) {
            }
        }
    }
}
