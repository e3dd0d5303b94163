package app.core;

/**
 * Runnable that forwards to an API request.
 **/
final class CallbackRunner implements Runnable {
    private final ApiClient4.ApiRequest target;

    CallbackRunner(ApiClient4.ApiRequest runnable) {
        target = runnable;
    }

    @Override
    public final void run() {
        target.execute();
    }
}
