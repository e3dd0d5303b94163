/*
 * Long-typed field that passes its key name and a fixed constant upward.
 */
package app.core;

public final class LongDriveField extends LongMetadataField implements DriveCallbacks<Long> {
    public LongDriveField(String apiKey, int keyId) {
        super(apiKey, 4300000);
    }
}
