/*
 * Lets AutoScrollListener drive a ListView: canTargetScroll says whether the list can still move
 * in a direction, and scrollTargetBy moves it through ListScrollUtil.
 */
package app.core;

import android.widget.ListView;

public final class ListViewScrollHelper extends AutoScrollListener {
    private final ListView view2;

    public ListViewScrollHelper(ListView listView) {
        super(listView);
        this.view2 = listView;
    }

    @Override
    public final boolean canTargetScroll(int i) {
        boolean z = false;
        int count = this.view2.getCount();
        if (count != 0) {
            int childCount = this.view2.getChildCount();
            int firstVisiblePosition = this.view2.getFirstVisiblePosition();
            // Positive i: rows after the visible ones, or a last child overhanging the bottom;
            // negative i: earlier rows, or a first child above the top. An empty list or zero
            // gives false.
            if (i > 0) {
                if (firstVisiblePosition + childCount < count || this.view2.getChildAt(childCount - 1).getBottom() > this.view2.getHeight()) {
                    z = true;
                }
            } else if (i < 0 && (firstVisiblePosition > 0 || this.view2.getChildAt(0).getTop() < 0)) {
                z = true;
            }
        }
        return z;
    }

    @Override
    public final void scrollTargetBy(int i) {
        ListScrollUtil.scrollListBy(this.view2, i);
    }
}
