/*
 * Contract for a table cell whose content, styling, bitmap and click behaviour are set through
 * setters. It also carries an opaque payload object, and a ClickListener receives the clicked cell
 * and an object when it fires.
 */
package app.core;

public interface TableCell {

    enum CellAlignment {
        Left,
        Right,
        Center
    }

    enum BitmapAlign {
        CellLeft,
        TextLeft
    }

    interface ClickListener {
        /**
         * The payload is passed as a plain Object, so listeners must cast it to whatever type was
         * stored.
         */
        void onClick(TableCell cell, Object payload);
    }

    void setPayload(final Object payload);

    Object getPayload();

    void setAlign(final CellAlignment align);

    void setText(final String text);

    void setSubtext(final String text);

    /**
     * The gradient flag is passed alongside the background colour.
     */
    void setBgColor(final int bgColor, final boolean gradient);

    void setFgColor(final int fgColor);

    void setTextTypeface(final BoldStyled style);

    void setSubtextTypeface(final BoldStyled style);

    /**
     * The size and its unit are both floats and are passed as a pair.
     */
    void setTextSize(final float size, final float unit);

    void setSubtextSize(final float size, final float unit);

    void setClickable(final boolean enabled);

    void setClickListener(final ClickListener listener);

    void setPadding(final float left, final float top, final float right, final float bottom);

    void setExtraColumns(final int startDelta, final int endDelta);

    void invalidate();

    void setBitmap(final PixelBuffer image);

    void setBitmapAlign(final BitmapAlign align);
}
