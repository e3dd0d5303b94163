package app.core;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A characteristic of a Bluetooth LE service: its last value, its uuid, and whether it can notify.
 */
public final class CharacteristicWrapper implements RawDataSource {
    public final BluetoothGattCharacteristic characteristic;

    public CharacteristicWrapper(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    @Override
    public final byte[] getValue() {
        return characteristic.getValue();
    }

    /**
     * Whether the characteristic can notify its changes.
     */
    @Override
    public final boolean isReady() {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    @Override
    public final int getLength() {
        byte[] value = characteristic.getValue();
        return value != null ? value.length : 0;
    }

    @Override
    public final Uuid getUuid() {
        return new UuidWrapper(characteristic.getUuid());
    }
}
