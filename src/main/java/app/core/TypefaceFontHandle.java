package app.core;

import android.graphics.Typeface;

/**
 * A label style of the chart: the typeface to draw with, and whether it is the bold one.
 */
public final class TypefaceFontHandle implements BoldStyled {
    public final Typeface typeface;
    private final boolean bold;

    public TypefaceFontHandle(Typeface typeface, boolean bold) {
        this.typeface = typeface;
        this.bold = bold;
    }

    @Override
    public final boolean isBold() {
        return bold;
    }
}
