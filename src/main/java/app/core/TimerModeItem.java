/*
 * Menu item for one timer value of a timer widget; it is checked while that value is the selected
 * timer.
 */
package app.core;

public final class TimerModeItem extends CheckableItem2 {
    private TimerWidgetBase outer;
    private int timerValue;

    public TimerModeItem(TimerWidgetBase widget, int value) {
        this.outer = widget;
        this.timerValue = value;
    }

    @Override
    public final void execute(Object view) {
        // When the host is not loading and this value differs from the saved timer, a formatted
        // message built from the preference strings is shown instead of switching.
        if (!outer.host.isLoading() && outer.getSavedTimer() != timerValue) {
            FormatSettings2 resources = outer.context.getPrefs();
            String upgradeMessage = outer.context.getPrefs().getString(10, 1603, "");
            String premiumLabel = outer.context.getPrefs().getString(10, 1601, "");
            outer.host.setEnabledFlag(String.format(resources.getString(10, 1518, ""), upgradeMessage, premiumLabel), true);
        } else if (outer.selectedTimer != timerValue) {
            // Switching stores the choice under liveTimerSelection, rebuilds the gauge state for
            // it, then reloads the layouts and the view. Picking the value that is already
            // selected does nothing.
            outer.selectedTimer = timerValue;
            outer.context.settings.setInt("liveTimerSelection", outer.selectedTimer);
            outer.timerState = outer.createTimerState(outer.selectedTimer);
            outer.channelProvider.reloadChannels();
            outer.viewHost.load();
        }
    }

    @Override
    public final boolean isChecked() {
        return outer.selectedTimer == timerValue;
    }

    @Override
    public final boolean isExpandable() {
        return true;
    }
}
