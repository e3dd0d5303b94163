/*
 * A list item whose start-icon action opens a settings dialog built from the session info. The
 * parent's screen and session info are captured once at construction, so later changes on the
 * parent aren't seen.
 */
package app.core;

public final class ChildCallbackAdapter extends ListItem {
    final HomeNavigator client;
    final AppContext sessionKey;

    public ChildCallbackAdapter(ShareTask parent, int id) {
        super(6, 7, id);
        this.client = parent.screen;
        this.sessionKey = parent.getSessionInfo();
    }

    @Override
    public final Action2 getStartIcon() {
        ChildCallbackAdapter adapter = this;
        return new Action2() {
            @Override
            public final void execute(Object data) {
                adapter.client.showDialog(SettingsPresenter.buildDialog(adapter.sessionKey));
            }
        };
    }
}
