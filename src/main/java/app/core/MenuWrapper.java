/*
 * Wraps menu items and submenus in context-bound wrapper objects and caches each wrapper by the
 * original, so the same input returns the same wrapper while it stays cached. Both caches are
 * created lazily on the first wrap of their kind. The clear and remove methods only drop cache
 * entries, after which a later wrap builds a fresh wrapper. Inputs that are not of the expected
 * internal types are returned unchanged.
 */
package app.core;

import android.content.Context;
import android.os.Build;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.Iterator;
import java.util.Map;

abstract class MenuWrapper<T> extends DelegateWrapper<T> {

    final Context context;

    /**
     * Keyed by the unwrapped item and null until the first wrapMenuItem call, which the clear and
     * remove methods check for.
     */
    private Map<MenuItemWrapper2, MenuItem> menuItemCache;

    private Map<SubMenuBase, SubMenu> subMenuCache;

    MenuWrapper(Context context, T delegate) {
        super(delegate);
        this.context = context;
    }

    final MenuItem wrapMenuItem(MenuItem menuItem) {
        if(menuItem instanceof MenuItemWrapper2) {
            MenuItemWrapper2 menuItemWrapper2 = (MenuItemWrapper2) menuItem;
            if(this.menuItemCache == null) {
                this.menuItemCache = new ArrayBackedMap<MenuItemWrapper2, MenuItem>();
            }
            MenuItem cachedMenuItem = this.menuItemCache.get(menuItem);
            if(cachedMenuItem == null) {
                // On API level 16 and above the Ics variant is built, and the base variant
                // otherwise.
                if(Build.VERSION.SDK_INT >= 16) {
                    cachedMenuItem = new MenuItemWrapperIcs(this.context, menuItemWrapper2);
                } else {
                    cachedMenuItem = new MenuItemWrapperBase(this.context, menuItemWrapper2);
                }
                this.menuItemCache.put(menuItemWrapper2, cachedMenuItem);
            }
            return cachedMenuItem;
        }
        return menuItem;
    }

    final SubMenu wrapSubMenu(SubMenu subMenu) {
        if(subMenu instanceof SubMenuBase) {
            SubMenuBase subMenuObj = (SubMenuBase) subMenu;
            if(this.subMenuCache == null) {
                this.subMenuCache = new ArrayBackedMap<SubMenuBase, SubMenu>();
            }
            SubMenu subMenuResult = this.subMenuCache.get(subMenuObj);
            if(subMenuResult == null) {
                subMenuResult = new SubMenuWrapper(this.context, subMenuObj);
                this.subMenuCache.put(subMenuObj, subMenuResult);
            }
            return subMenuResult;
        }
        return subMenu;
    }

    /**
     * Empties whichever caches exist, but keeps them allocated.
     */
    final void clearCaches() {
        if(this.menuItemCache != null) {
            this.menuItemCache.clear();
        }
        if(this.subMenuCache != null) {
            this.subMenuCache.clear();
        }
    }

    /**
     * Removes through the key-set iterator so the map entries go as well; iterator and remover are
     * the same object, and each key is read as a MenuItem to get its group id.
     */
    final void removeItemsByGroup(int group) {
        if(this.menuItemCache != null) {
            Iterator<MenuItemWrapper2> iterator = this.menuItemCache.keySet().iterator();
            Iterator<MenuItemWrapper2> remover = iterator;
            while(iterator.hasNext()) {
                if(group == ((MenuItem) iterator.next()).getGroupId()) {
                    remover.remove();
                }
            }
        }
    }

    /**
     * Stops after the first key whose item id matches, so at most one entry is removed.
     */
    final void removeItemById(int itemId) {
        if(this.menuItemCache != null) {
            for(Iterator<MenuItemWrapper2> iterator = this.menuItemCache.keySet().iterator(); iterator.hasNext();) {
                if(itemId == ((MenuItem)iterator.next()).getItemId()) {
                    iterator.remove();
                    return;
                }
            }
        }
    }
}
