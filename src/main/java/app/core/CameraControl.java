package app.core;

/**
 * Remote control of an action camera, over Wi-Fi and HTTP (CameraController) or over Bluetooth
 * LE (GattSession). connect hands back the camera's player; settings and status values of the
 * registered keys are reported to the DeviceListener.
 */
public interface CameraControl {
    /** How the value of a setting or status key is read. */
    enum FieldType {
        Integer,
        String
    }

    /** Receives the values that the camera reports. */
    interface DeviceListener {
        /** A status key with an integer value. */
        void applyIntProperty(int key, int value);

        /** A setting key with an integer value. */
        void updateTrackValue(int key, int value);

        /** A status key with a text value. */
        void applyTimestamp(int key, String value);

        /** The camera is gone. */
        void release();
    }

    Task<Reply> connect(Connection connection);

    void close();

    void setListener(DeviceListener listener);

    /** Registers a setting key, reported through updateTrackValue. */
    void setMainSetting(int key, FieldType type);

    /** Registers a status key, reported through applyIntProperty or applyTimestamp. */
    void setSecondarySetting(int key, FieldType type);

    /** Sends a setting value; settings go out one after another. */
    void queueSetting(int key, int value);

    Task<Boolean> sleep();

    /** Starts (true) or stops (false) recording. */
    Task<Boolean> takePhoto(boolean start, boolean wait);

    Task<Boolean> setSubMode(boolean wait);

    String getMacAddress();

    String getDeviceModel();

    String getSsid();

    String getSerialNumber();
}
