/*
 * Numeric text field bound to the owner's portText. A write stores the raw text and notifies the
 * listener; parsing happens only in ApplyAction. It is visible under the same condition
 * ApplyAction uses to require a port.
 */
package app.core;

public final class NumberSetting extends TextField {

    private DeviceSettingsPresenter owner;

    public NumberSetting(final DeviceSettingsPresenter owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean isVisible() {
        return (this.owner.profile.type == 404 && this.owner.profile.connectionType == 3)
                || this.owner.profile.model.needsKeepAlive;
    }

    @Override
    public void setText(String value) {
        this.owner.portText = value;
        this.owner.listener.onDataChanged();
    }

    @Override
    public String getText() {
        return this.owner.portText;
    }

    @Override
    public InputType getInputType() {
        return InputType.Number;
    }

}
