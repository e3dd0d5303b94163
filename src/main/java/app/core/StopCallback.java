/*
 * Completion handler for the stream-stop request; it ignores both the result and any error.
 */
package app.core;

final class StopCallback implements Task.ResultCallback {
    private GoProController2 controller;

    StopCallback(GoProController2 goProController2) {
        this.controller = goProController2;
    }

    @Override
    public final void onResult(Object obj, Exception exception) {
    }
}
