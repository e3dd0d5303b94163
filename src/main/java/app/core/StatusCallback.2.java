package app.core;

final class StatusCallback implements TaskCallback<byte[]> {
    private GoProController2 controller;

    StatusCallback(GoProController2 goProController2) {
        this.controller = goProController2;
    }

    @Override
    public final void onComplete(Object obj, Exception exception) {
        this.controller.scheduler.postDelayed(this.controller.pollRunnable, 2000);
    }
}
