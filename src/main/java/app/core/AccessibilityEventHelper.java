/*
 * Wraps AccessibilityEvent content-change types behind an API level 19 check: below 19 the setter
 * does nothing and the getter reports 0.
 */
package app.core;

import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public final class AccessibilityEventHelper
{
    public static void setContentChangeTypes(AccessibilityEvent event, int eventType)
    {
        if (Build.VERSION.SDK_INT >= 19)
            event.setContentChangeTypes(eventType);
    }

    public static int getContentChangeTypes(AccessibilityEvent event)
    {
        if (Build.VERSION.SDK_INT >= 19)
            return event.getContentChangeTypes();
        return 0;
    }
}
