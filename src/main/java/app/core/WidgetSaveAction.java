package app.core;

public final class WidgetSaveAction extends MenuItem2 {
    private WidgetSettings settings;

    public WidgetSaveAction(WidgetSettings widgetSettings) {
        settings = widgetSettings;
    }

    /**
     * viewId and currentType are always written. Other keys are written only for the sections
     * shown, so hidden sections leave their keys absent. The bundle is saved before the screen
     * closes.
     */
    @Override
    public final void execute(Object obj) {
        KeyValueStore newBundle = settings.appContext.newBundle();
        newBundle.putInt("viewId", settings.viewId);
        newBundle.putInt("currentType", settings.currentType);
        if (settings.hasStyles) {
            newBundle.putBoolean("isAnalog", settings.isAnalog);
            newBundle.putInt("color", settings.color);
        }
        // Left out when no channel was chosen, so the key is absent rather than holding an empty
        // value.
        if (settings.hasGauges && settings.currentChannelSelector != null) {
            newBundle.putString("currentChannelSelector", settings.appContext.getConfigs().getMapper().format(settings.currentChannelSelector, DeviceChannel.class));
        }
        if (settings.hasTimers) {
            newBundle.putInt("currentTimerMode", settings.currentTimerMode);
        }
        settings.screen.save(newBundle);
        settings.screen.close();
    }
}
