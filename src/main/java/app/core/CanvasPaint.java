package app.core;

/**
 * Paint state used to draw fills, strokes and text.
 */
public interface CanvasPaint {
    enum PaintStyle {
        FILL, STROKE
    }

    void reset();
    void setStyle(PaintStyle style);
    void setColor(int color);

    void setAlpha(int alpha);

    void setTextScaleX(float value);

    void setTextSize(float value);
    void setStrokeWidth(float value);

    void setShadow(BoldStyled shadowLayer);

    void clearPaint();

    /** Returns the current font metrics */
    TextMetrics getFontMetrics();

    /** Measures text with the current paint */
    float measureText(String text);

    Sized createText(String text, float textSize);

    /** Returns the current text size */
    float getTextSize();

    /**
     * Holds the ascent and descent from getFontMetrics; the fields are public and mutable.
     */
    final class TextMetrics {
        public float ascent;
        public float descent;
    }
}
