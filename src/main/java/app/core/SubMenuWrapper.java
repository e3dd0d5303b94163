/*
 * Presents a SubMenuBase as a platform SubMenu: each method here casts the wrapped object to
 * SubMenuBase and forwards the call, and the setters return this wrapper instead of the inner
 * object so chained calls keep going through it.
 */
package app.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

final class SubMenuWrapper extends MenuItemWrapper implements SubMenu {
    SubMenuWrapper(Context context, SubMenuBase subMenuBase) {
        super(context, subMenuBase);
    }

    @Override
    public final SubMenu setHeaderTitle(int i) {
        ((SubMenuBase) this.wrappedObject).setHeaderTitle(i);
        return this;
    }

    @Override
    public final SubMenu setHeaderTitle(CharSequence charSequence) {
        ((SubMenuBase) this.wrappedObject).setHeaderTitle(charSequence);
        return this;
    }

    @Override
    public final SubMenu setHeaderIcon(int i) {
        ((SubMenuBase) this.wrappedObject).setHeaderIcon(i);
        return this;
    }

    @Override
    public final SubMenu setHeaderIcon(Drawable drawable) {
        ((SubMenuBase) this.wrappedObject).setHeaderIcon(drawable);
        return this;
    }

    @Override
    public final SubMenu setHeaderView(View view) {
        ((SubMenuBase) this.wrappedObject).setHeaderView(view);
        return this;
    }

    /**
     * Unlike the setters, clearHeader returns nothing, matching the SubMenu signature.
     */
    @Override
    public final void clearHeader() {
        ((SubMenuBase) this.wrappedObject).clearHeader();
    }

    /**
     * The icon setters change the submenu's own item icon, separate from the header icon above.
     */
    @Override
    public final SubMenu setIcon(int i) {
        ((SubMenuBase) this.wrappedObject).setIcon(i);
        return this;
    }

    @Override
    public final SubMenu setIcon(Drawable drawable) {
        ((SubMenuBase) this.wrappedObject).setIcon(drawable);
        return this;
    }

    /**
     * The inner item goes through wrapMenuItem, so callers receive a wrapped MenuItem, not the
     * SubMenuBase's own one.
     */
    @Override
    public final MenuItem getItem() {
        return wrapMenuItem(((SubMenuBase) this.wrappedObject).getItem());
    }
}
