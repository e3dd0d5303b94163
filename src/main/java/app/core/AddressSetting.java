/*
 * Text field that edits the owner's shared ipAddress: reads and writes go straight to
 * DeviceSettingsPresenter, and each write calls listener.onDataChanged. It is visible under the
 * same condition that ApplyAction.isEnabled uses to require a non-empty address.
 */
package app.core;

public final class AddressSetting extends TextField {

    private DeviceSettingsPresenter owner;

    public AddressSetting(final DeviceSettingsPresenter owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean isVisible() {
        // Shown for type 404 with connection type 3, or when the model sends status. It is hidden
        // once static addressing is on for a read-only model, and in that case ApplyAction saves a
        // null address.
        return ((this.owner.profile.type == 404 && this.owner.profile.connectionType == 3)
                || this.owner.profile.model.sendsStatus)
                && (!this.owner.useStaticAddress || !this.owner.profile.model.isReadOnly);
    }

    @Override
    public void setText(String value) {
        this.owner.ipAddress = value;
        this.owner.listener.onDataChanged();
    }

    @Override
    public String getText() {
        return this.owner.ipAddress;
    }

    @Override
    public InputType getInputType() {
        return InputType.IpAddress;
    }

}
