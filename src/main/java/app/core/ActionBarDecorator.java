/*
 * Declares what an action bar wrapper must support: recording menu preparation, reporting menu
 * visibility, showing or hiding the overflow menu, and receiving the window callback, menu and
 * title.
 */
package app.core;

import android.view.Menu;
import android.view.Window;

public interface ActionBarDecorator {
	void setMenuPrepared();
	boolean isMenuPrepared();
	boolean isMenuVisible();
	void dismissMenu();
	void setTabCount(int count);

	boolean isOverflowMenuShowing();
	boolean hideOverflowMenu();
	boolean showOverflowMenu();

	void setWindowCallback(Window.Callback windowCallback);
	void setMenu(Menu menu, final ServiceBridge.Callback callback);
	void setWindowTitle(CharSequence title);
}
