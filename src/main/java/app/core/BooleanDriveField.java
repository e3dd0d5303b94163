/*
 * Boolean-typed field that passes its key name and a fixed constant upward.
 */
package app.core;

public final class BooleanDriveField extends BaseRequest2 implements ServiceBase<Boolean> {
    public BooleanDriveField(String apiKey, int keyId) {
        super(apiKey, 4100000);
    }
}
