package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;

/**
 * The gauges of one sensor group of a device's status row: one MapDrawerView per row of the group,
 * laid out in the gauge grid. The views follow the group's rows whenever the group changes.
 */
@SuppressLint("ViewConstructor")
public final class VirtualItemView extends GaugeGridLayout {
    private ObdDeviceStatus.SensorGroup group;

    public VirtualItemView(final Context context) {
        super(context);
    }

    public final void setVirtualItem(final ObdDeviceStatus.SensorGroup group) {
        this.group = group;
        while (getChildCount() > group.commands.size())
            removeViewAt(getChildCount() - 1);
        while (getChildCount() < group.commands.size())
            addView(new MapDrawerView(getContext()), new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < group.commands.size(); i++)
            ((MapDrawerView) getChildAt(i)).setDrawer(group.commands.get(i));
    }

    /** changed: the group's rows may have changed, so the views are matched to them again. */
    public final void refresh(final boolean changed) {
        if (group == null)
            return;
        if (changed)
            setVirtualItem(group);
        for (int i = 0; i < getChildCount(); i++) {
            final MapDrawerView view = (MapDrawerView) getChildAt(i);
            if (view.drawer != null)
                view.drawer.refresh();
        }
    }
}
