/*
 * Text field for the Wi-Fi network name, bound to owner.wifiName. It shows only while useWifi is
 * on and Wi-Fi applies to the profile. ApplyAction then requires the name to be non-empty, and
 * otherwise saves it as null.
 */
package app.core;

public final class TextSetting extends TextField {

    private DeviceSettingsPresenter owner;

    public TextSetting(final DeviceSettingsPresenter owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean isVisible() {
        return this.owner.useWifi
                && ((this.owner.profile.type == 404 && this.owner.profile.connectionType == 3)
                || this.owner.profile.model.hasNmea);
    }

    @Override
    public void setText(String value) {
        this.owner.wifiName = value;
        this.owner.listener.onDataChanged();
    }

    @Override
    public String getText() {
        return this.owner.wifiName;
    }

    @Override
    public InputType getInputType() {
        return InputType.Text;
    }

}
