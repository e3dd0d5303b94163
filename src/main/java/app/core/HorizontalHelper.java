/*
 * Answers OrientationHelper's layout questions along the x axis. Sizes come from the layout
 * manager's width and widthMode, and padding comes from the attached RecyclerView's left and right
 * padding. Child extents use the measured width plus the left and right decor insets and margins.
 * When the layout manager has no RecyclerView, each padding counts as zero.
 */
package app.core;

import android.view.View;

final class HorizontalHelper extends OrientationHelper {

    HorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        // The byte argument selects the package-private base constructor, which sets cachedLimit
        // to INVALID_SIZE and allocates tempRect.
        super(layoutManager, (byte) 0);
    }

    @Override
    public int getStartAfterPadding() {
        return layoutManager.recyclerView != null ? layoutManager.recyclerView.getPaddingLeft()
                : 0;
    }

    @Override
    public int getEndAfterPadding() {
        // Example: width 1080 with right padding 24 gives 1056.
        return layoutManager.width - (layoutManager.recyclerView != null
                ? layoutManager.recyclerView.getPaddingRight() : 0);
    }

    @Override
    public int getEnd() {
        return layoutManager.width;
    }

    @Override
    public void offsetChildren(int amount) {
        final RecyclerView v;
        if ((v = layoutManager.recyclerView) != null) {
            // Counts only non-hidden children, then maps each visible index to its raw child index
            // through getOffset before shifting that child horizontally.
            final ChildHelper childHelper = v.childHelper;
            // only children that are not hidden
            final int childCount = childHelper.callback.getChildCount()
                    - childHelper.hiddenViews.size();
            for (int i = 0; i < childCount; i++) {
                final ChildHelper helper = v.childHelper;
                final int offset = helper.getOffset(i);
                helper.callback.getChildAt(offset).offsetLeftAndRight(amount);
            }
        }
    }

    @Override
    public int getEndPadding() {
        return layoutManager.recyclerView != null ? layoutManager.recyclerView.getPaddingRight()
                : 0;
    }

    @Override
    public int getMode() {
        return layoutManager.widthMode;
    }

    @Override
    public int getDecoratedMeasurement(View view) {
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Example: measured width 200, insets 4+4 and margins 8+8 give 224.
        return view.getMeasuredWidth() + (params.decorInsets.left + params.decorInsets.right)
                + (params.leftMargin + params.rightMargin);
    }

    @Override
    public int getDecoratedMeasurementInOther(View view) {
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Same sum on the y axis: measured height plus top and bottom insets and margins.
        return view.getMeasuredHeight() + (params.decorInsets.top + params.decorInsets.bottom)
                + (params.topMargin + params.bottomMargin);
    }

    @Override
    public int getDecoratedStart(View view) {
        // getDecorInsets fills the shared tempRect, so the result is the left inset itself, valid
        // only until the next call overwrites the rect.
        layoutManager.getDecorInsets(view, tempRect);
        return tempRect.left;
    }

    @Override
    public int getDecoratedEnd(View view) {
        layoutManager.getDecorInsets(view, tempRect);
        return tempRect.right;
    }

    @Override
    public int getDecoratedStartWithMargin(View view) {
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Example: left 100, inset 4 and margin 8 give 88; the end variant adds the right inset
        // and margin to getRight instead.
        return view.getLeft() - params.decorInsets.left
                - params.leftMargin;
    }

    @Override
    public int getDecoratedEndWithMargin(View view) {
        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return view.getRight() + params.decorInsets.right
                + params.rightMargin;
    }

    @Override
    public int getTotalSpace() {
        // Example: width 1080 with padding 16 left and 24 right leaves 1040.
        return layoutManager.width - (layoutManager.recyclerView != null
                ? layoutManager.recyclerView.getPaddingLeft() : 0) - (
                layoutManager.recyclerView != null ? layoutManager.recyclerView.getPaddingRight()
                        : 0);
    }
}
