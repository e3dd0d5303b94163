package app.core;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of page markers under a pager: the page's icon when the adapter maps pages to icons
 * (IntMapper), else its title. The current page is drawn opaque, the others faded; a tap on a
 * marker turns to its page. Page events reach the listener set here after the indicator has seen
 * them.
 */
public final class PageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private int selected;

    public PageIndicator(final Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public PageIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public final void setViewPager(final ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(this);
        selected = pager.getCurrentItem();
        rebuild();
    }

    public final void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void rebuild() {
        removeAllViews();
        final PagerAdapter adapter = pager.getAdapter();
        if (adapter == null)
            return;
        final int size = Math.round(48 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int icon = adapter instanceof IntMapper ? ((IntMapper) adapter).map(i) : 0;
            final View marker;
            if (icon != 0) {
                final ImageView image = new ImageView(getContext());
                image.setImageResource(icon);
                image.setScaleType(ImageView.ScaleType.CENTER);
                marker = image;
            }
            else {
                final TextView text = new TextView(getContext());
                final CharSequence title = adapter.getPageTitle(i);
                text.setText(title != null ? title : "\u2022");
                text.setGravity(Gravity.CENTER);
                marker = text;
            }
            final int page = i;
            marker.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    pager.setCurrentItem(page);
                }
            });
            addView(marker, new LayoutParams(icon != 0 ? size : LayoutParams.WRAP_CONTENT, size));
        }
        updateSelection();
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setAlpha(i == selected ? 1.0f : 0.4f);
    }

    @Override
    public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public final void onPageSelected(final int position) {
        selected = position;
        if (getChildCount() != (pager.getAdapter() != null ? pager.getAdapter().getCount() : 0))
            rebuild();
        else
            updateSelection();
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public final void onPageScrollStateChanged(final int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }
}
