package app.core;

/**
 * Colour arithmetic on packed ARGB ints.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * Scales the red, green and blue parts by factor (below 1 darker, above 1 lighter), each
     * capped at 255; alpha stays.
     */
    public static int dimColor(int color, float factor) {
        int r = Math.min(255, Math.round(((color >> 16) & 0xff) * factor));
        int g = Math.min(255, Math.round(((color >> 8) & 0xff) * factor));
        int b = Math.min(255, Math.round((color & 0xff) * factor));
        return (color & 0xff000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Multiplies the alpha by factor, so 0.66 keeps two thirds of the opacity.
     */
    public static int applyAlpha(int color, float factor) {
        int a = Math.min(255, Math.round(((color >>> 24) & 0xff) * factor));
        return (a << 24) | (color & 0x00ffffff);
    }
}
