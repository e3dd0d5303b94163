package app.core;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * Implemented by objects whose image can be tinted with a
 * {@link ColorStateList} and a {@link PorterDuff.Mode}.
 */
public interface TintAware {

    /**
     * Sets the image tint.
     *
     * @param tint color state list to use for tinting
     */
    void setSupportImageTintList(ColorStateList tint);

    /**
     * Returns the image tint.
     *
     * @return the image tint
     */
    ColorStateList getSupportImageTintList();

    /**
     * Sets the blending mode used to apply the image tint.
     *
     * @param tintMode blending mode for the tint
     */
    void setSupportImageTintMode(PorterDuff.Mode tintMode);

    /**
     * Returns the blending mode used to apply the image tint.
     *
     * @return the blending mode of the tint
     */
    PorterDuff.Mode getSupportImageTintMode();
}
