/*
 * Switch bound to owner.useStaticAddress, shown only for read-only models where the address field
 * applies. Turning it on hides AddressSetting and makes ApplyAction save a null address.
 */
package app.core;

public final class SwitchSetting extends CheckableItem {

    private DeviceSettingsPresenter owner;

    public SwitchSetting(final DeviceSettingsPresenter owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean isVisible() {
        final boolean shown = (this.owner.profile.type == 404 && this.owner.profile.connectionType == 3)
                || this.owner.profile.model.sendsStatus;

        return shown && this.owner.profile.model.isReadOnly;
    }

    @Override
    public boolean isChecked() {
        return this.owner.useStaticAddress;
    }

    @Override
    public void setChecked(boolean value) {
        this.owner.useStaticAddress = value;
        this.owner.listener.onDataChanged();
    }

}
