/*
 * Choice field listing a timer widget's registered layouts by label. Picking one switches the
 * layout state, stores the new layout id in the widget's gauge state, saves that state if it
 * changed and rebuilds the gauge views.
 */
package app.core;

import java.util.List;

public final class ChannelSpinner extends ChoiceField {
    private TimerWidgetBase outer;

    public ChannelSpinner(TimerWidgetBase widget) {
        this.outer = widget;
    }

    @Override
    public final List<String> getLabels() {
        return outer.channelProvider.channelNames;
    }

    @Override
    public final int getCount() {
        ChannelLayoutState state = outer.channelProvider.channelState;
        // Returns the position of the current layout id among the registered ids, not a size; the
        // result is -1 when that id was never registered.
        return state.channelIds.indexOf(state.currentId);
    }

    @Override
    public final void select(int index) {
        TimerWidgetBase.ChannelDataProvider provider = outer.channelProvider;
        ChannelLayoutState state = provider.channelState;
        int index2 = index;
        // Out-of-range positions fall back to the default layout id; e.g. index 5 with three
        // registered ids selects defaultId.
        if (index2 < 0 || index2 >= state.channelIds.size()) {
            index2 = state.defaultId;
        } else {
            index2 = state.channelIds.get(index2).intValue();
        }
        state.setCurrentId(index2);
        provider.update();
        GaugeList gaugeList = outer.timerState;
        int channelId = outer.channelProvider.channelState.currentId;
        if (gaugeList.layoutId != channelId) {
            gaugeList.layoutId = channelId;
            gaugeList.dirty = true;
        }
        LocationTracker.saveIfDirty(outer.context, outer.getStorageKey(), outer.timerState);
        outer.channelProvider.reloadChannels();
    }
}
