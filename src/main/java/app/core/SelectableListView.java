package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Routes row taps to the ActionMenu given to setCallback. Every adapter item must be an
 * ExtendedMenuItem.
 */
public final class SelectableListView extends ListView implements ActionMenu.ItemHandler, ItemLongClickListener, AdapterView.OnItemClickListener {
	private static final int[] styleAttrs = new int[] {
		android.R.attr.background,
		android.R.attr.divider
	};
	private ActionMenu callback;

	public SelectableListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SelectableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		setOnItemClickListener(this);
		// Background and divider come from the attributes or the given default style. Each is
		// applied only when present, so an unset one keeps the ListView value.
		StyledAttributes sa = new StyledAttributes(context, context.obtainStyledAttributes(attrs, styleAttrs,
				defStyle, 0));
		if (sa.typedArray.hasValue(0))
			setBackgroundDrawable(sa.getDrawable(0));
		if (sa.typedArray.hasValue(1))
			setDivider(sa.getDrawable(1));
		sa.typedArray.recycle();
	}

	@Override
	public final void setCallback(ActionMenu callback) {
		this.callback = callback;
	}

	@Override protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setChildrenDrawingCacheEnabled(false);
	}

	@Override
	public final boolean onItemLongClick(ExtendedMenuItem item) {
		return callback.invoke(item, null, 0);
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// Taps and long presses reach the callback the same way.
		ExtendedMenuItem item = (ExtendedMenuItem) getAdapter().getItem(position);
		callback.invoke(item, null, 0);
	}
}
