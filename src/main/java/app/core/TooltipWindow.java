/*
 * Inflates the tooltip layout, keeps its message TextView, and presets window layout params for a
 * translucent sub-panel sized to its content that takes neither focus nor touches. bounds,
 * location and offset are allocated once and kept alongside the view.
 */
package app.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valrinia.pro.R;

// holds the tooltip view and the layout params of its window
final class TooltipWindow {
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    final Context context;
    final View view;
    final TextView messageView;
    final Rect bounds = new Rect();
    final int[] location = new int[2];
    final int[] offset = new int[2];

    TooltipWindow(Context context) {
        this.context = context;
        // With a null parent, the layout's root is inflated without layout params from a parent,
        // leaving the window params below to size it.
        this.view = LayoutInflater.from(this.context).inflate(R.layout.abc_tooltip, null);
        this.messageView = (TextView)this.view.findViewById(R.id.message);
        // sets unchanging params
        params.setTitle(getClass().getSimpleName());
        params.packageName = this.context.getPackageName();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A translucent format lets the window's pixels carry alpha over what lies behind.
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = R.style.Animation_AppCompat_Tooltip;
        // Not focusable keeps keyboard focus in the app's window, and not touchable lets touches
        // pass through to the windows behind.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }
}
