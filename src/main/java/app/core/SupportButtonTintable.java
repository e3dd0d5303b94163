/*
 * Lets a button accept a tint color list and a Porter-Duff blend mode.
 */
package app.core;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface SupportButtonTintable {
    void setSupportButtonTintList(ColorStateList tintList);

    void setSupportButtonTintMode(PorterDuff.Mode tintMode);
}
