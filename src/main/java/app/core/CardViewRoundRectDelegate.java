/*
 * Draws a card's background and shadow as a RoundRectDrawable. initialize registers this delegate
 * as the drawable class's static rounded-rect drawer. createBackground builds the drawable and
 * stores it on the card. Every later call reads it back from the card through getDrawable. Changes
 * to compat padding, radius or max elevation end by recomputing the card's minimum size and
 * padding from the drawable's corner and shadow sizes.
 */
package app.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

class CardViewRoundRectDelegate implements CardViewImpl, RoundRectDrawable.Callback {
	/**
	 * Reused by every drawRoundRect call, so no RectF is allocated per draw.
	 */
	final RectF cornerRect = new RectF();
	
	@Override
	public void initialize() {
		// Static field: every RoundRectDrawable draws through the delegate that ran initialize
		// last.
		RoundRectDrawable.roundRectCallback = this;
	}
	
	@Override
	public void createBackground(CardViewDelegate delegate, Context context, ColorStateList color, float radius, float elevation,
			float maxElevation) {
		RoundRectDrawable drawable = createRoundRect(context, color, radius, elevation, maxElevation);
		// The compat padding flag is copied before invalidating, so the next draw and getPadding
		// see it.
		drawable.addPaddingForCorners = delegate.getUseCompatPadding();
		drawable.invalidateSelf();
		delegate.setCardBackground(drawable);
		// Must run after setCardBackground, because updatePadding reads the drawable back through
		// getCardBackground.
		updatePadding(delegate);
	}
	
	private RoundRectDrawable createRoundRect(Context context, ColorStateList color, float radius, float elevation, float maxElevation) {
		return new RoundRectDrawable(context.getResources(), color, radius, elevation, maxElevation);
	}
	
	@Override
	public void updatePadding(CardViewDelegate delegate) {
		Rect rect = new Rect();
		getDrawable(delegate).getPadding(rect);
		// The float minimums are rounded up so the card never measures smaller than its corners
		// and shadows need.
		delegate.setMinimumSize((int) Math.ceil(getMinWidth(delegate)), (int) Math.ceil(getMinHeight(delegate)));
		delegate.setPadding(rect.left, rect.top, rect.right, rect.bottom);
	}
	
	@Override
	public void resetDefaults(CardViewDelegate delegate) {
	}
	
	@Override
	public void updateBackground(CardViewDelegate delegate) {
		RoundRectDrawable drawable = getDrawable(delegate);
		drawable.addPaddingForCorners = delegate.getUseCompatPadding();
		drawable.invalidateSelf();
		updatePadding(delegate);
	}
	
	@Override
	public void setBackgroundColor(CardViewDelegate delegate, ColorStateList color) {
		RoundRectDrawable drawable = getDrawable(delegate);
		drawable.setBackground(color);
		drawable.invalidateSelf();
	}
	
	@Override
	public void setRadius(CardViewDelegate delegate, float radius) {
		RoundRectDrawable drawable = getDrawable(delegate);
		// A negative radius is rejected before any drawable state changes.
		if (radius < 0.0f) {
			throw new IllegalArgumentException(new StringBuilder("Invalid radius ").append(radius).append(". Must be >= 0")
					.toString());
		}
		// the radius is rounded to whole pixels
		float rounded = (int) (0.5f + radius);
		// The drawable is only marked dirty and invalidated when the rounded value differs, but
		// the padding is refreshed on every call.
		if (drawable.cornerRadius != rounded) {
			drawable.cornerRadius = rounded;
			drawable.dirty = true;
			drawable.invalidateSelf();
		}
		updatePadding(delegate);
	}
	
	@Override
	public void setElevation(CardViewDelegate delegate, float elevation) {
		// The current max shadow size is passed back unchanged, so only the shadow size moves.
		getDrawable(delegate).setShadowSize(elevation, getDrawable(delegate).maxShadowSize);
	}
	
	@Override
	public void setMaxElevation(CardViewDelegate delegate, float maxElevation) {
		getDrawable(delegate).setShadowSize(getDrawable(delegate).shadowSize, maxElevation);
		updatePadding(delegate);
	}
	
	@Override
	public float getMinWidth(CardViewDelegate delegate) {
		RoundRectDrawable drawable = getDrawable(delegate);
		// Example: maxShadowSize 8, cornerRadius 4, insetShadow 1 gives max(8, 4+1+4)=9, doubled
		// to 18, plus (8+1)*2=18, for a minimum width of 36.
		return ((Math.max(drawable.maxShadowSize, drawable.cornerRadius + drawable.insetShadow + drawable.maxShadowSize / 2.0f) * 2.0f)
				+ ((drawable.maxShadowSize + drawable.insetShadow) * 2.0f));
	}
	
	@Override
	public float getMinHeight(CardViewDelegate delegate) {
		RoundRectDrawable drawable = getDrawable(delegate);
		// Vertical shadow counts 1.5 times. With the same values: max(8, 4+1+6)=11, doubled to 22,
		// plus (12+1)*2=26, for a minimum height of 48.
		return ((Math.max(drawable.maxShadowSize, drawable.cornerRadius + drawable.insetShadow + drawable.maxShadowSize * 1.5f / 2.0f)
				* 2.0f) + (drawable.maxShadowSize * 1.5f + drawable.insetShadow) * 2.0f);
	}
	
	private RoundRectDrawable getDrawable(CardViewDelegate delegate) {
		// Assumes the card background is the RoundRectDrawable set in createBackground; any other
		// drawable makes the cast throw ClassCastException.
		return (RoundRectDrawable) delegate.getCardBackground();
	}
	
	@Override
	public void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius, Paint paint) {
		float edgeShadowTop = -cornerRadius;
		float innerBounds = cornerRadius * 2.0f;
		// f3 and f4 are the distances between opposite corner centres. For example, width 100 and
		// radius 10 give 100-20-1=79.
		float f3 = bounds.width() - innerBounds - 1.0f;
		float f4 = bounds.height() - innerBounds - 1.0f;
		// Below one pixel no arcs or edge strips are drawn; only the middle band is, and it then
		// covers nearly the whole bounds.
		if (cornerRadius >= 1.0f) {
			float roundBounds = cornerRadius + 0.5f;
			// A square of side 2r+1 centred on the origin. Its 180-to-270 degree wedge is the
			// top-left quarter disc.
			cornerRect.set(edgeShadowTop - 0.5f, edgeShadowTop - 0.5f, roundBounds, roundBounds);
			int saved = canvas.save();
			// Moves the origin to the top-left corner centre. Each later translate-and-rotate
			// walks to the next corner clockwise, so the same wedge is drawn at all four corners.
			canvas.translate(bounds.left + roundBounds, bounds.top + roundBounds);
			canvas.drawArc(cornerRect, 180.0f, 90.0f, true, paint);
			canvas.translate(f3, 0.0f);
			canvas.rotate(90.0f);
			canvas.drawArc(cornerRect, 180.0f, 90.0f, true, paint);
			canvas.translate(f4, 0.0f);
			canvas.rotate(90.0f);
			canvas.drawArc(cornerRect, 180.0f, 90.0f, true, paint);
			canvas.translate(f3, 0.0f);
			canvas.rotate(90.0f);
			canvas.drawArc(cornerRect, 180.0f, 90.0f, true, paint);
			// Restores the untranslated canvas before the straight strips, which use the original
			// bounds.
			canvas.restoreToCount(saved);
			// Top strip between the two top arcs. It reaches one pixel into each arc so no gap is
			// left between them. The next strip does the same along the bottom.
			canvas.drawRect(bounds.left + roundBounds - 1.0f, bounds.top, bounds.right - roundBounds + 1.0f, bounds.top + roundBounds,
					paint);
			canvas.drawRect(bounds.left + roundBounds - 1.0f, bounds.bottom - roundBounds, bounds.right - roundBounds + 1.0f,
					bounds.bottom, paint);
		}
		// Middle band spans the full width between the top and bottom corner heights.
		canvas.drawRect(bounds.left, bounds.top + cornerRadius, bounds.right, bounds.bottom - cornerRadius, paint);
	}
}
