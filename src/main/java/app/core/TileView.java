/*
 * A table cell view that keeps its display settings in a DualTextLabel and hands that label to the
 * base view as its drawer. Each setter writes into the label's fields. Text and font changes set
 * textDirty, while color, size and font changes set layoutPending. The size, color, font and
 * background setters do nothing when the value is unchanged, so repeated equal calls leave the
 * flags alone. A payload object is carried with the cell, and clicks reach the cell's
 * ClickListener through one shared handler.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

// Table cell view whose content is drawn by a DualTextLabel.
@SuppressLint("ViewConstructor")
public final class TileView extends MapDrawerView implements TableCell {

    /**
     * Created in the constructor and passed to setDrawer; every setter below writes into it.
     */
    final DualTextLabel drawer;
    private Object payload;
    /**
     * Last color applied by setBgColor, compared so that an unchanged color does not rebuild the
     * background drawable.
     */
    private int bgColor;
    private ClickListener clickListener;

    // Forwards view clicks to the cell's click listener, if one is set
    private final OnClickListener clickHandler = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The field is read at click time, so a listener replaced through setClickListener
            // takes effect through the same handler; the cell is passed as both arguments.
            if (TileView.this.clickListener != null)
                TileView.this.clickListener.onClick(TileView.this, TileView.this);
        }
    };

    public TileView(Context context, ChartStyle cfg) {
        super(context);
        drawer = new DualTextLabel(cfg);
        setDrawer(drawer);
    }

    @Override
    public final Object getPayload() {
        return payload;
    }

    @Override
    public final void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public final void setBitmap(PixelBuffer bm) {
        drawer.icon = bm;
    }

    @Override
    public final void setExtraColumns(int columns, int rows) {
        // The column count goes into weight and the row count into minLength, and both gaps are
        // reset to 0 on every call.
        drawer.weight = columns;
        drawer.minLength = rows;
        drawer.innerGap = 0;
        drawer.endPadding = 0;
        // Italic is on only when both counts are zero: (0,0) gives italic, but (2,0) does not.
        drawer.italic = drawer.weight == 0 && drawer.minLength == 0;
    }

    @Override
    public final void setAlign(CellAlignment align) {
        drawer.gravity = align;
    }

    @Override
    public final void setBitmapAlign(BitmapAlign align) {
        drawer.alignment = align;
    }

    @Override
    public final void setText(String text) {
        drawer.primaryText = text;
        // Text changes mark only textDirty and leave layoutPending as it was.
        drawer.textDirty = true;
    }

    @Override
    public final void setSubtext(String text) {
        drawer.secondaryText = text;
        drawer.textDirty = true;
    }

    @Override
    public final void setFgColor(int color) {
        if (drawer.textColor != color) {
            drawer.textColor = color;
            drawer.layoutPending = true;
        }
    }

    @Override
    public final void setTextSize(float size, float px) {
        // A change to either the size or the horizontal scale sets both flags.
        if (drawer.primaryTextSize != size || drawer.primaryScaleX != px) {
            drawer.primaryTextSize = size;
            drawer.primaryScaleX = px;
            drawer.layoutPending = true;
            drawer.textDirty = true;
        }
    }

    @Override
    public final void setSubtextSize(float size, float px) {
        if (drawer.secondaryTextSize != size || drawer.secondaryScaleX != px) {
            drawer.secondaryTextSize = size;
            drawer.secondaryScaleX = px;
            drawer.layoutPending = true;
            drawer.textDirty = true;
        }
    }

    @Override
    public final void setTextTypeface(BoldStyled bp) {
        // This is a reference comparison, so a different BoldStyled instance counts as a change.
        if (drawer.primaryFont != bp) {
            drawer.primaryFont = bp;
            drawer.layoutPending = true;
            drawer.textDirty = true;
        }
    }

    @Override
    public final void setSubtextTypeface(BoldStyled bp) {
        if (drawer.secondaryFont != bp) {
            drawer.secondaryFont = bp;
            drawer.layoutPending = true;
            drawer.textDirty = true;
        }
    }

    // Background built from the color and a shaded variant of it
    @Override
    public final void setBgColor(int color, boolean darkMode) {
        if (bgColor != color) {
            bgColor = color;
            // The shade uses factor 0.7 in dark mode and 1.4 otherwise, and it serves as both the
            // second drawable and the ripple color.
            int rippleColor = ColorUtils.dimColor(color, darkMode ? 0.7f : 1.4f);
            setBackgroundDrawable(DrawableFactory.createRippleStateList(
                    new ColorDrawable(color), new ColorDrawable(rippleColor), rippleColor
            ));
        }
    }

    @Override
    public final void setPadding(float left, float top, float right, float bottom) {
        // The right value is stored in endInset, which is separate from the endPadding that
        // setExtraColumns zeroes.
        drawer.startPadding = left;
        drawer.topPadding = top;
        drawer.endInset = right;
        drawer.bottomPadding = bottom;
    }

    @Override
    public final void setClickListener(ClickListener listener) {
        // A null listener clears both the field and the view's click handler.
        if (listener != null) {
            clickListener = listener;
            setOnClickListener(clickHandler);
        } else {
            clickListener = null;
            setOnClickListener(null);
        }
    }
}
