package app.core;

/**
 * Shown only while the provider is inactive, and disabled while the environment is loading.
 */
public final class EditLayoutAction extends Action2 {
    private TimerWidgetBase outer;

    public EditLayoutAction(TimerWidgetBase widget) {
        this.outer = widget;
    }

    @Override
    public final boolean isEnabled() {
        return !outer.isLoading();
    }

    @Override
    public final boolean isVisible() {
        return !outer.channelProvider.active;
    }

    @Override
    public final void execute(Object view) {
        // When the host is not loading, this shows a formatted message built from string 1518,
        // with 1603 and 1601 filled in, instead of saving.
        if (outer.host.isLoading()) {
            outer.saveSelection();
        } else {
            FormatSettings2 resources = outer.context.getPrefs();
            String upgradeMessage = outer.context.getPrefs().getString(10, 1603, "");
            String premiumLabel = outer.context.getPrefs().getString(10, 1601, "");
            outer.host.setEnabledFlag(String.format(resources.getString(10, 1518, ""), upgradeMessage, premiumLabel), true);
        }
    }
}
