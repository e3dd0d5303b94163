/*
 * Scrolls a ListView by a pixel distance, calling the platform method where present and emulating
 * it otherwise.
 */
package app.core;

import android.os.Build;
import android.view.View;
import android.widget.ListView;

public final class ListScrollUtil {
    // ListView.scrollListBy is only available from API 19.
    public static void scrollListBy(ListView listView, int i) {
        View childAt;
        if (Build.VERSION.SDK_INT < 19) {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            // The fallback re-pins the first visible row: top -5 and distance 20 give -25; with no
            // visible row nothing moves.
            if (firstVisiblePosition != -1 && (childAt = listView.getChildAt(0)) != null) {
                listView.setSelectionFromTop(firstVisiblePosition, childAt.getTop() - i);
                return;
            }
            return;
        }
        listView.scrollListBy(i);
    }
}
