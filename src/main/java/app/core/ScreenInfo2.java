/*
 * Reads screen measurements and action bar height from the held Android context's resources and
 * theme.
 */
package app.core;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;

public final class ScreenInfo2 {
    public Context getContext;

    public ScreenInfo2(Context context) {
        this.getContext = context;
    }

    // Buckets the screen by its dp dimensions into classes 2 to 5
    public final int getScreenSizeClass() {
        Configuration configuration = this.getContext.getResources().getConfiguration();
        int widthDp = configuration.screenWidthDp;
        int heightDp = configuration.screenHeightDp;
        int smallestWidthDp = configuration.smallestScreenWidthDp;
        // With widthDp at most 600 the width-and-height pairs here always hold, so 5 results
        // exactly when the smallest width or the width exceeds 600.
        if (smallestWidthDp <= 600 && widthDp <= 600 && ((widthDp <= 960 || heightDp <= 720) && (widthDp <= 720 || heightDp <= 960))) {
            // Under 500 dp wide is needed for 2 or 3, and between 481 and 499 dp the height must
            // also be at most 640; 360 by 640 gives 3, 320 by 480 gives 2, and 540 wide gives 4.
            if (widthDp < 500 && (widthDp <= 640 || heightDp <= 480) && (widthDp <= 480 || heightDp <= 640)) {
                return widthDp >= 360 ? 3 : 2;
            }
            return 4;
        }
        return 5;
    }

    public final int getActionBarHeight() {
        TypedArray custom = this.getContext.obtainStyledAttributes(null, MenuItemAttrs.actionBarAttrs, com.valrinia.pro.R.attr.actionBarStyle, 0);
        int layoutDimension = custom.getLayoutDimension(13, 0);
        Resources resources = this.getContext.getResources();
        // Unless tabs are embedded, the height is capped at the stacked maximum dimension.
        layoutDimension = !this.getContext.getResources().getBoolean(com.valrinia.pro.R.bool.abc_action_bar_embed_tabs) ? Math.min(layoutDimension, resources.getDimensionPixelSize(com.valrinia.pro.R.dimen.abc_action_bar_stacked_max_height)) : layoutDimension;
        // Recycled only after every read, since a recycled TypedArray cannot be read.
        custom.recycle();
        return layoutDimension;
    }
}
