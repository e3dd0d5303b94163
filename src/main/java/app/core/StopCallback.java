package app.core;

final class StopCallback implements TaskCallback<byte[]> {
    private GoProController2 controller;

    StopCallback(GoProController2 goProController2) {
        this.controller = goProController2;
    }

    @Override
    public final void onComplete(Object obj, Exception exception) {
    }
}
