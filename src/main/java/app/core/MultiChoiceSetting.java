/*
 * Checkbox for one protocol code. Its checked state is whether choice is in the profile's
 * protocolTypes, and toggling adds or removes it, then notifies the listener. It is shown only
 * when the profile's connectionTypeCodes contains the same code.
 */
package app.core;

public final class MultiChoiceSetting extends CheckableItem {

    private DeviceSettingsPresenter owner;
    private int choice;

    public MultiChoiceSetting(final DeviceSettingsPresenter owner, int choice) {
        super();
        this.owner = owner;
        this.choice = choice;
    }

    @Override
    public boolean isChecked() {
        return this.owner.profile.protocolTypes.contains(this.choice);
    }

    @Override
    public void setChecked(boolean value) {
        if (value) {
            this.owner.profile.protocolTypes.add(this.choice);
        } else {
            this.owner.profile.protocolTypes.remove(this.choice);
        }
        this.owner.listener.onDataChanged();
    }

    @Override
    public boolean isVisible() {
        return this.owner.profile.connectionTypeCodes.contains(this.choice);
    }

}
