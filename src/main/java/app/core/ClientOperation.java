/*
 * List item whose title comes from the client's session preferences and whose start icon opens a
 * vehicle screen built from those same session settings with a default channel registry.
 */
package app.core;

public final class ClientOperation extends ListItem {
    final AppContext clientSettings;
    final ShareTask client;

    public ClientOperation(ShareTask client, int index) {
        super(3, 0, index);
        this.clientSettings = client.getSessionInfo();
        this.client = client;
    }

    @Override
    public final String getTitle() {
        return clientSettings.getPrefs().getString(10, 2523, "");
    }

    @Override
    public final Action2 getStartIcon() {
        return new Action2() {
            @Override
            public final void execute(Object value) {
                client.screen.showSwitch(VehicleScreen.createArguments(clientSettings, ChannelRegistry.createDefault(), true));
            }
        };
    }
}
