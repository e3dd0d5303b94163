package app.core;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * A service of a connected Bluetooth LE device: its uuid, and its characteristics by uuid.
 */
public final class GattService implements ConfigLoader {
    public final BluetoothGattService service;

    public GattService(BluetoothGattService service) {
        this.service = service;
    }

    @Override
    public final Uuid getConfig() {
        return new UuidWrapper(service.getUuid());
    }

    /**
     * The characteristic with that uuid, or null when the service has none.
     */
    @Override
    public final RawDataSource load(Uuid resId) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(((UuidWrapper) resId).uuid);
        return characteristic != null ? new CharacteristicWrapper(characteristic) : null;
    }
}
