/*
 * Tells whether a view group acts as a transition group. On API 21 and up the view decides; below
 * that, a true tag, a background or a transition name counts.
 */
package app.core;

import android.os.Build;
import android.view.ViewGroup;

import com.valrinia.pro.R;

public final class TransitionUtil {
    public static boolean isTransitionGroup(ViewGroup viewGroup) {
        if (Build.VERSION.SDK_INT >= 21) {
            return viewGroup.isTransitionGroup();
        }
        Object tag = viewGroup.getTag(R.id.tag_transition_group);
        return (tag != null && ((Boolean) tag).booleanValue()) || (viewGroup.getBackground() != null || SizeUtils.getTransitionName(viewGroup) != null);
    }
}
