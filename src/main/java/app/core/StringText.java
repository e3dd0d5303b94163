package app.core;

/**
 * Text laid out to a width by a NativePaint: the characters that fit, and their width.
 */
public final class StringText implements Sized {
    public final CharSequence text;
    private final float width;

    public StringText(CharSequence text, float width) {
        this.text = text;
        this.width = width;
    }

    @Override
    public final float getWidth() {
        return this.width;
    }
}
