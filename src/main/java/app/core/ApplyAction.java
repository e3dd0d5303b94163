/*
 * Final action of the device settings form. It is visible only on the Properties step. It is
 * enabled only when the profile is valid and every field the current model shows is filled. On
 * execute it copies the form into the profile, saves it and closes the navigator. Each check below
 * mirrors the visibility of one field class (AddressSetting, PasswordSetting, TextSetting,
 * NumberSetting), so a field that is hidden never blocks the action.
 */
package app.core;

public final class ApplyAction extends Action2 {

    private DeviceSettingsPresenter owner;

    public ApplyAction(DeviceSettingsPresenter owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean isVisible() {
        return this.owner.step == DeviceSettingsPresenter.Step.Properties;
    }

    @Override
    public boolean isEnabled() {
        // The form values are written into the profile before isValid runs, so validation sees the
        // current entries; this changes the profile even when nothing is saved.
        syncFormToTrack();

        if (this.owner.profile.isValid()) {
            // Making sure that no field is missing.

            if ((this.owner.profile.type == 404 && this.owner.profile.connectionType == 3)
                    || this.owner.profile.model.sendsStatus
            ) {
                if (!this.owner.useStaticAddress || !this.owner.profile.model.isReadOnly) {
                    if (this.owner.ipAddress == null || this.owner.ipAddress.length() == 0) {
                        return false;
                    }
                }
            }

            if (this.owner.profile.model.isSecure
                    && (this.owner.password == null || this.owner.password.length() == 0)
            ) {
                return false;
            }

            if ((this.owner.profile.type == 404 && this.owner.profile.connectionType == 3)
                    || this.owner.profile.model.hasNmea
            ) {
                // The Wi-Fi name and password are required only while useWifi is on; the password
                // is the same field the isSecure check above reads.
                if (this.owner.useWifi && (
                        this.owner.wifiName == null || this.owner.wifiName.length() == 0
                                || this.owner.password == null || this.owner.password.length() == 0)
                ) {
                    return false;
                }
            }

            if ((this.owner.profile.type == 404 && this.owner.profile.connectionType == 3)
                    || this.owner.profile.model.needsKeepAlive
            ) {
                // An empty port fails, and so does any text that ConfigReader.getInt turns into
                // its fallback 0, such as "0".
                if (this.owner.portText == null || this.owner.portText.length() == 0
                        || ConfigReader.getInt(this.owner.portText, 0) == 0
                ) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void execute(Object argument) {
        // Syncs again right before saving, so edits made after the last isEnabled call are kept.
        this.syncFormToTrack();
        this.owner.saveProfile(this.owner.profile);
        this.owner.navigator.close();
    }

    private void syncFormToTrack() {
        // The Wi-Fi name is saved as null when Wi-Fi is off, and the address as null when a
        // read-only model uses a static address; these match the cases where those fields are
        // hidden.
        this.owner.profile.wifiName = this.owner.useWifi ? this.owner.wifiName : null;
        this.owner.profile.ipAddress = (this.owner.useStaticAddress
                && this.owner.profile.model.isReadOnly
        ) ? null : this.owner.ipAddress;
        this.owner.profile.portNumber = ConfigReader.getInt(this.owner.portText, 0);
        this.owner.profile.password = this.owner.password;
    }

}
