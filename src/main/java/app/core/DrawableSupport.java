/*
 * Gives Drawable features that arrived in later Android releases a call path that works on any API
 * level. Each method checks Build.VERSION.SDK_INT and calls the platform method when it exists;
 * below that level it falls back to TintableDrawable for tinting, and otherwise does nothing or
 * returns a default. Layout direction on API 17 to 22 goes through reflection, with the looked-up
 * Method objects and their fetched flags held in static fields shared by all calls. wrapForTinting
 * and unwrapCompat form a pair: one wraps a drawable, the other gets the original back.
 */
package app.core;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import java.io.IOException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DrawableSupport {
    /**
     * Set after the first lookup attempt, whether or not the method was found, so the reflective
     * lookup runs at most once.
     */
    private static boolean sSetLayoutDirectionMethodFetched;
    private static Method sSetLayoutDirectionMethod;
    private static Method sGetLayoutDirectionMethod;
    private static boolean sGetLayoutDirectionMethodFetched;

    @Deprecated
    public static void jumpToCurrentStateCompat(Drawable drawable) {
        drawable.jumpToCurrentState();
    }

    public static void setAutoMirroredCompat(Drawable drawable, boolean z) {
        // Below API 19 the call is dropped.
        if (Build.VERSION.SDK_INT >= 19) {
            drawable.setAutoMirrored(z);
        }
    }

    public static boolean isAutoMirroredCompat(Drawable drawable) {
        // Below API 19 this reports false, as if the drawable were not mirrored.
        return Build.VERSION.SDK_INT >= 19 ? drawable.isAutoMirrored() : false;
    }

    public static void setHotspotCompat(Drawable drawable, float f, float f2) {
        if (Build.VERSION.SDK_INT >= 21) {
            drawable.setHotspot(f, f2);
        }
    }

    public static void setHotspotBoundsCompat(Drawable drawable, int i, int i2, int i3, int i4) {
        if (Build.VERSION.SDK_INT >= 21) {
            drawable.setHotspotBounds(i, i2, i3, i4);
        }
    }

    public static void setTintCompat(Drawable drawable, int i) {
        // On API 21 and up the platform tint is used. Below that only a TintableDrawable gets the
        // color, and any other drawable is left untouched; the list and mode setters below follow
        // the same rule.
        if (Build.VERSION.SDK_INT >= 21) {
            drawable.setTint(i);
        } else if (drawable instanceof TintableDrawable) {
            ((TintableDrawable) drawable).setTint(i);
        }
    }

    public static void setTintListCompat(Drawable drawable, ColorStateList colorStateList) {
        if (Build.VERSION.SDK_INT >= 21) {
            drawable.setTintList(colorStateList);
        } else if (drawable instanceof TintableDrawable) {
            ((TintableDrawable) drawable).setTintList(colorStateList);
        }
    }

    public static void setTintModeCompat(Drawable drawable, PorterDuff.Mode mode) {
        if (Build.VERSION.SDK_INT >= 21) {
            drawable.setTintMode(mode);
        } else if (drawable instanceof TintableDrawable) {
            ((TintableDrawable) drawable).setTintMode(mode);
        }
    }

    public static int getAlphaCompat(Drawable drawable) {
        // Returns 0 below API 19 rather than the drawable's actual alpha.
        return Build.VERSION.SDK_INT >= 19 ? drawable.getAlpha() : 0;
    }

    public static void applyThemeCompat(Drawable drawable, Resources.Theme theme) {
        if (Build.VERSION.SDK_INT >= 21) {
            drawable.applyTheme(theme);
        }
    }

    public static boolean canApplyThemeCompat(Drawable drawable) {
        return Build.VERSION.SDK_INT >= 21 ? drawable.canApplyTheme() : false;
    }

    public static ColorFilter getColorFilterCompat(Drawable drawable) {
        // Below API 21 this returns null even if a filter is set.
        return Build.VERSION.SDK_INT >= 21 ? drawable.getColorFilter() : null;
    }

    public static void inflateCompat(Drawable drawable, Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme) throws IOException, XmlPullParserException {
        // The theme argument is used only on API 21 and up; older levels inflate without it.
        if (Build.VERSION.SDK_INT >= 21) {
            drawable.inflate(resources, xmlPullParser, attributeSet, theme);
        } else {
            drawable.inflate(resources, xmlPullParser, attributeSet);
        }
    }

    public static Drawable wrapForTinting(Drawable drawable) {
        // From API 23 the drawable comes back unchanged. On 21 and 22 a drawable that is not a
        // TintableDrawable is wrapped in WrappedDrawable, and below 21 in WrappedDrawableLegacy. A
        // TintableDrawable is never wrapped.
        if (Build.VERSION.SDK_INT < 23) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (!(drawable instanceof TintableDrawable)) {
                    drawable = new WrappedDrawable(drawable);
                }
            } else if (!(drawable instanceof TintableDrawable)) {
                drawable = new WrappedDrawableLegacy(drawable);
            }
        }
        return drawable;
    }

    public static <T extends Drawable> T unwrapCompat(Drawable drawable) {
        // Returns the inner drawable when the argument is an UnwrappableDrawable, otherwise the
        // argument itself. The cast to T is unchecked, so a wrong T fails at the caller's
        // assignment.
        return drawable instanceof UnwrappableDrawable ? (T) ((UnwrappableDrawable) drawable).getWrappedDrawable() : (T) drawable;
    }

    /**
     * On API 23 and up this returns the platform result. On 17 to 22 it returns true when the
     * reflective call succeeds and false otherwise. Below 17 it always returns false.
     */
    public static boolean setLayoutDirectionCompat(Drawable drawable, int i) {
        boolean z = true;
        if (Build.VERSION.SDK_INT >= 23) {
            return drawable.setLayoutDirection(i);
        }
        if (Build.VERSION.SDK_INT >= 17) {
            if (!sSetLayoutDirectionMethodFetched) {
                try {
                    Class<Drawable> cls = Drawable.class;
                    sSetLayoutDirectionMethod = cls.getDeclaredMethod("setLayoutDirection", new Class[]{Integer.TYPE});
                    sSetLayoutDirectionMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                }
                // Marked fetched even after NoSuchMethodException, so a missing method is not
                // looked up again and the Method field stays null.
                sSetLayoutDirectionMethodFetched = true;
            }
            if (sSetLayoutDirectionMethod != null) {
                try {
                    sSetLayoutDirectionMethod.invoke(drawable, new Object[]{Integer.valueOf(i)});
                    return z;
                } catch (Exception e) {
                    // A failed invoke clears the cached Method, so every later call on this path
                    // returns false without retrying reflection.
                    sSetLayoutDirectionMethod = null;
                }
            }
            z = false;
            return z;
        }
        return false;
    }

    /**
     * Uses the same scheme as setLayoutDirectionCompat: the platform getter on 23 and up, a cached
     * reflective getter on 17 to 22, and 0 whenever neither is available or the reflective call
     * fails.
     */
    public static int getLayoutDirectionCompat(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 23) {
            return drawable.getLayoutDirection();
        }
        if (Build.VERSION.SDK_INT >= 17) {
            if (!sGetLayoutDirectionMethodFetched) {
                try {
                    Class<Drawable> cls = Drawable.class;
                    sGetLayoutDirectionMethod = cls.getDeclaredMethod("getLayoutDirection", new Class[0]);
                    sGetLayoutDirectionMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                }
                sGetLayoutDirectionMethodFetched = true;
            }
            if (sGetLayoutDirectionMethod != null) {
                try {
                    return ((Integer) sGetLayoutDirectionMethod.invoke(drawable, new Object[0])).intValue();
                } catch (Exception e) {
                    // Clearing the Method makes later calls skip reflection and return 0.
                    sGetLayoutDirectionMethod = null;
                }
            }
        }
        return 0;
    }
}
