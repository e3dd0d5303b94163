/*
 * Contract a card view offers to its background implementation: getting and setting the background
 * drawable, compat padding, minimum size and padding.
 */
package app.core;

import android.graphics.drawable.Drawable;
import android.view.View;

interface CardViewDelegate {
	
	Drawable getCardBackground();
	
	View getCardView();
	
	void setCardBackground(Drawable drawable);
	
	boolean getUseCompatPadding();
	
	void setMinimumSize(int width, int height);
	
	void setPadding(int left, int top, int right, int bottom);
	
	boolean isCornerPreventing();
}
