/*
 * Action shown only when the model has a non-zero fallbackId. It switches the profile to that
 * fallback type, returns the form to the Devices step, starts a scan and notifies the listener.
 */
package app.core;

public final class DevicesAction extends Action2 {

    private DeviceSettingsPresenter owner;

    public DevicesAction(DeviceSettingsPresenter owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean isVisible() {
        return this.owner.profile.model.fallbackId != 0;
    }

    @Override
    public void execute(Object argument) {
        this.owner.profile.setType(this.owner.profile.model.fallbackId);
        this.owner.step = DeviceSettingsPresenter.Step.Devices;
        this.owner.startScan();
        this.owner.listener.onDataChanged();
    }

}
