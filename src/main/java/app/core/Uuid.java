package app.core;

/**
 * A Bluetooth service or characteristic id as the app hands it around. BluetoothFactory.parseUuid
 * makes them (UuidWrapper); they are compared with equals and used as map keys.
 */
public abstract class Uuid {
}
