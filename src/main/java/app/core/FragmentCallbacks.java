package app.core;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A popup menu anchored to a view: its menu to fill, the popup to show, and a listener told when
 * the popup closes.
 */
public final class FragmentCallbacks {
    public final Popup popup;
    public final Menu menu;
    public FragmentCallbacksListener listener;

    public FragmentCallbacks(Context context, View anchor) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        this.popup = new Popup(popupMenu);
        this.menu = popupMenu.getMenu();
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu dismissed) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    /**
     * Shows the menu, with item icons when forceShowIcon is set.
     */
    public static final class Popup {
        public boolean forceShowIcon;
        public final PopupMenu menuPopup;

        Popup(PopupMenu menuPopup) {
            this.menuPopup = menuPopup;
        }

        public void show() {
            menuPopup.setForceShowIcon(forceShowIcon);
            menuPopup.show();
        }
    }

    /**
     * Told when the popup menu closes.
     */
    public interface FragmentCallbacksListener {
        void onDismiss();
    }
}
