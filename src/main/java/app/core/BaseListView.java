package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its item views out where the delegate's layout puts them: the delegate is told the view's
 * size, then gives the bounds of each item by the item's id. Items without bounds are not shown.
 */
public abstract class BaseListView extends ViewGroup {
    private ScreenControl delegate;

    public BaseListView(final Context context) {
        super(context);
    }

    public BaseListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseListView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected abstract View getItemView(int position);

    protected abstract int getItemCount();

    protected abstract int getItemId(int position);

    public void setDelegate(final ScreenControl delegate) {
        this.delegate = delegate;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        final int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        final int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        if (delegate != null)
            delegate.setRange(innerWidth, innerHeight, getResources().getDisplayMetrics().density);
        for (int i = 0; i < getItemCount(); i++) {
            final Bounds bounds = delegate != null ? delegate.getPointAt(getItemId(i)) : null;
            final int w = bounds != null ? Math.round(bounds.right - bounds.left) : 0;
            final int h = bounds != null ? Math.round(bounds.bottom - bounds.top) : 0;
            getItemView(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        for (int i = 0; i < getItemCount(); i++) {
            final View child = getItemView(i);
            final Bounds bounds = delegate != null ? delegate.getPointAt(getItemId(i)) : null;
            if (bounds != null) {
                final int left = getPaddingLeft() + Math.round(bounds.left);
                final int top = getPaddingTop() + Math.round(bounds.top);
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                child.setVisibility(View.VISIBLE);
            }
            else {
                child.layout(0, 0, 0, 0);
                child.setVisibility(View.GONE);
            }
        }
    }
}
