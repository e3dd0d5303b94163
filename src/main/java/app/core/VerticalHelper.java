/*
 * Answers OrientationHelper's layout questions along the y axis. Sizes come from the layout
 * manager's height and heightMode, and padding comes from the attached RecyclerView's top and
 * bottom padding. Child extents use the measured height plus the top and bottom decor insets and
 * margins. When the layout manager has no RecyclerView, each padding counts as zero.
 */
package app.core;

import android.view.View;

/**
 * VERTICAL
 */
final class VerticalHelper extends OrientationHelper {

    VerticalHelper(RecyclerView.LayoutManager layoutManager) {
        // The byte argument selects the package-private base constructor, which sets cachedLimit
        // to INVALID_SIZE and allocates tempRect.
        super(layoutManager, (byte) 0);
    }

    @Override
    public int getStartAfterPadding() {
        return layoutManager.recyclerView != null ? layoutManager.recyclerView.getPaddingTop() : 0;
    }

    @Override
    public int getEndAfterPadding() {
        // Example: height 1920 with bottom padding 32 gives 1888.
        return layoutManager.height - (layoutManager.recyclerView != null
                ? layoutManager.recyclerView.getPaddingBottom() : 0);
    }

    @Override
    public int getEnd() {
        return layoutManager.height;
    }

    @Override
    public void offsetChildren(int amount) {
        final RecyclerView v;
        if ((v = layoutManager.recyclerView) != null) {
            // Counts only non-hidden children, then maps each visible index to its raw child index
            // through getOffset before shifting that child vertically.
            final ChildHelper childHelper = v.childHelper;
            // only children that are not hidden
            final int childCount = childHelper.callback.getChildCount()
                    - childHelper.hiddenViews.size();
            for (int i = 0; i < childCount; i++) {
                final ChildHelper helper = v.childHelper;
                final int offset = helper.getOffset(i);
                helper.callback.getChildAt(offset).offsetTopAndBottom(amount);
            }
        }
    }

    @Override
    public int getEndPadding() {
        return layoutManager.recyclerView != null ? layoutManager.recyclerView.getPaddingBottom()
                : 0;
    }

    @Override
    public int getMode() {
        return layoutManager.heightMode;
    }

    @Override
    public int getDecoratedMeasurement(View view) {
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Example: measured height 120, insets 2+6 and margins 10+10 give 148.
        return view.getMeasuredHeight() + (params.decorInsets.top + params.decorInsets.bottom)
                + (params.topMargin + params.bottomMargin);
    }

    @Override
    public int getDecoratedMeasurementInOther(View view) {
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Same sum on the x axis: measured width plus left and right insets and margins.
        return view.getMeasuredWidth() + (params.decorInsets.left + params.decorInsets.right)
                + (params.leftMargin + params.rightMargin);
    }

    @Override
    public int getDecoratedStart(View view) {
        // getDecorInsets fills the shared tempRect, so the result is the top inset itself, valid
        // only until the next call overwrites the rect.
        layoutManager.getDecorInsets(view, tempRect);
        return tempRect.top;
    }

    @Override
    public int getDecoratedEnd(View view) {
        layoutManager.getDecorInsets(view, tempRect);
        return tempRect.bottom;
    }

    @Override
    public int getDecoratedStartWithMargin(View view) {
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Example: top 300, inset 2 and margin 10 give 288; the end variant adds the bottom inset
        // and margin to getBottom instead.
        return view.getTop() - params.decorInsets.top
                - params.topMargin;
    }

    @Override
    public int getDecoratedEndWithMargin(View view) {
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return view.getBottom() + params.decorInsets.bottom
                + params.bottomMargin;
    }

    @Override
    public int getTotalSpace() {
        // Example: height 1920 with padding 48 top and 32 bottom leaves 1840.
        return layoutManager.height - (layoutManager.recyclerView != null
                ? layoutManager.recyclerView.getPaddingTop() : 0) - (layoutManager.recyclerView != null ? layoutManager.recyclerView.getPaddingBottom()
                : 0);
    }
}
