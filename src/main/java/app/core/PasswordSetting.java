/*
 * Text field bound to owner.password, shown with visible characters. One password serves both
 * Wi-Fi credentials and secure models, so the field appears when Wi-Fi applies and is on, or
 * whenever the model is secure, matching the two password checks in ApplyAction.
 */
package app.core;

public final class PasswordSetting extends TextField {

    private DeviceSettingsPresenter owner;

    public PasswordSetting(final DeviceSettingsPresenter owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean isVisible() {
        return (this.owner.useWifi
                && ((this.owner.profile.type == 404 && this.owner.profile.connectionType == 3)
                || this.owner.profile.model.hasNmea))
                || this.owner.profile.model.isSecure;
    }

    @Override
    public void setText(String value) {
        this.owner.password = value;
        this.owner.listener.onDataChanged();
    }

    @Override
    public String getText() {
        return this.owner.password;
    }

    @Override
    public InputType getInputType() {
        return InputType.PasswordVisible;
    }

}
