package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The device configuration: the configured devices (config, saved as device_settings.json in the
 * app's JSON directory) and the rules that the settings screens and the connections apply to them.
 */
public final class ParentState {
    public final AppContext context;
    public DeviceSettings config;

    public ParentState(AppContext context) {
        this.context = context;
        this.config = new DeviceSettings();
    }

    /**
     * Reads the configured devices again from the primary storage; without storage the list is
     * kept. The phone's own devices (the hidden models, which no screen adds) head the list when
     * it lacks them: its GPS and camera on, its sensors off, as no connection reads them.
     */
    public final void refresh() {
        FileStore store = this.context.findPrimaryStorageDir();
        if (store != null && store.getJsonDir() != null) {
            this.config = DeviceSettings.load(store.getJsonDir(), this.context.getFileHelper().createResult());
            int position = 0;
            for (DeviceModel model : DeviceModel.all()) {
                boolean configured = !model.isHidden;
                for (PendingRequest item : this.config.items) {
                    configured |= item.type == model.id;
                }
                if (!configured) {
                    this.config.items.add(position++, PendingRequest.create(model.id, model.id != 400));
                }
            }
        }
    }

    /**
     * The configured device that is the given one: the same uid, or the same device address.
     */
    public final PendingRequest find(PendingRequest profile) {
        for (PendingRequest item : this.config.items) {
            if (item == profile || item.uid != null && item.uid.equals(profile.uid)) {
                return item;
            }
        }
        String address = profile.deviceAddress != null ? profile.deviceAddress.trim() : "";
        for (PendingRequest item : this.config.items) {
            if (address.length() > 0 && item.deviceAddress != null && address.equalsIgnoreCase(item.deviceAddress.trim())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The other enabled devices that do the same job as the given one and so cannot be used
     * beside it: one position source, one vehicle adapter, one camera.
     */
    public final Collection<PendingRequest> getDependents(PendingRequest device) {
        List<PendingRequest> result = new ArrayList<>();
        for (PendingRequest item : this.config.items) {
            if (item != device && item.isEnabled
                    && (item.allowsLan() && device.allowsLan()
                    || item.model.isWifiConnected && device.model.isWifiConnected
                    || item.model.isBluetoothClassic && device.model.isBluetoothClassic)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The first enabled and valid device that gives channels of the given device type (5 OBD-II,
     * 12 CAN bus: the type of its commands), or null.
     */
    public final PendingRequest findDevice(int deviceType) {
        for (ExpertCommandBuilder builder : ExpertCommandBuilder.buildFromSpecs(this.context, this.config.items, false)) {
            for (ExpertCommandBuilder.Command command : builder.commands) {
                if (command.info.type == deviceType) {
                    return builder.spec;
                }
            }
        }
        return null;
    }

    /**
     * True for the device types that this version of the app knows (a registered DeviceModel).
     */
    public final boolean isSupported(int deviceType) {
        return DeviceModel.fromId(deviceType).id == deviceType && deviceType != 0;
    }
}
