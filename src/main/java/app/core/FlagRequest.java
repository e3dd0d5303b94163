/*
 * Boolean-callback request whose base receives the flag and a fixed 4100000.
 */
package app.core;

public final class FlagRequest
        extends BaseRequest2
        implements Callback4<Boolean> {
    public FlagRequest(final String flag, final int value) {
        super(flag, 4100000);
    }
}
