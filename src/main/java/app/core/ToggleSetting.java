/*
 * Switch bound to owner.useWifi, shown when Wi-Fi applies to the profile. Flipping it notifies the
 * listener; TextSetting and PasswordSetting both read useWifi to decide whether they are visible.
 */
package app.core;

public final class ToggleSetting extends CheckableItem {

    private DeviceSettingsPresenter owner;

    public ToggleSetting(final DeviceSettingsPresenter owner) {
        super();
        this.owner = owner;

    }

    @Override
    public boolean isVisible() {
        return (this.owner.profile.type == 404 && this.owner.profile.connectionType == 3)
                || this.owner.profile.model.hasNmea;
    }

    @Override
    public boolean isChecked() {
        return this.owner.useWifi;
    }

    @Override
    public void setChecked(boolean value) {
        this.owner.useWifi = value;
        this.owner.listener.onDataChanged();
    }

}
