/*
 * Drives a network camera's live stream over HTTP at the stored host through PlaylistFetcher.
 * start(true) chains a status check, a pairing-complete command and a stream restart, then marks
 * the stream live, schedules an automatic stop after 10 seconds and, when restartAfterPair is set,
 * starts status polling every 2 seconds. The poll reschedules itself through StatusCallback, so
 * streaming and the two request handles are shared by the runnables and public methods; close
 * cancels both requests and both scheduled runnables.
 */
package app.core;

public final class GoProController2 {
    /**
     * Handle of the in-flight status poll, replaced on each poll.
     */
    CancelHandle2 statusFuture;
    CancelHandle2 stopFuture;
    boolean streaming;
    private final Scheduler resultFactory;
    final TaskExecutor scheduler;
    final PlaylistFetcher httpClient;
    final String host;
    final boolean restartAfterPair;
    final StatusPollRunnable pollRunnable;
    final StopRunnable stopRunnable;

    final class StopRunnable implements Runnable {
        private GoProController2 controller = GoProController2.this;

        @Override
        public final void run() {
            // Checking and clearing the flag first means a second run, or a run after
            // setVideoEnabled cleared it, sends nothing.
            if (this.controller.streaming) {
                GoProController2 controller = this.controller;
                controller.streaming = false;
                controller.stopFuture = controller.httpClient.fetch(String.format("http://%s/%s", new Object[]{controller.host, "gp/gpControl/execute?p1=gpStream&c1=stop"}), true, 0, 0).subscribe(new StopCallback(controller));
            }
        }
    }

    final class StatusPollRunnable implements Runnable {
        private GoProController2 controller = GoProController2.this;

        @Override
        public final void run() {
            GoProController2 controller = this.controller;
            // Cancelling the previous request and removing a queued run avoids overlapping polls,
            // since StatusCallback schedules the next run 2 seconds after each response.
            if (controller.statusFuture != null) {
                controller.statusFuture.cancel();
                controller.statusFuture = null;
            }
            controller.scheduler.removeCallbacks(controller.pollRunnable);
            controller.statusFuture = controller.httpClient.fetch(String.format("http://%s/%s", new Object[]{controller.host, "gp/gpControl/status"}), false, 0, 0).subscribe(new StatusCallback(controller));
        }
    }

    public GoProController2(Scheduler scheduler, TaskExecutor taskExecutor, PlaylistFetcher playlistFetcher, String str, boolean z) {
        this.resultFactory = scheduler;
        this.scheduler = taskExecutor;
        this.httpClient = playlistFetcher;
        this.host = str;
        this.restartAfterPair = z;
        this.pollRunnable = new StatusPollRunnable();
        this.stopRunnable = new StopRunnable();
    }

    /**
     * Stops polling and any pending automatic stop; no stop command is sent here.
     */
    public final void close() {
        if (this.statusFuture != null) {
            this.statusFuture.cancel();
            this.statusFuture = null;
        }
        if (this.stopFuture != null) {
            this.stopFuture.cancel();
            this.stopFuture = null;
        }
        this.scheduler.removeCallbacks(this.pollRunnable);
        this.scheduler.removeCallbacks(this.stopRunnable);
    }

    public final Task<Boolean> start(boolean z) {
        // With z false nothing is sent and an already completed task holding TRUE is returned.
        if (z) {
            return this.httpClient.fetch(String.format("http://%s/%s", new Object[]{this.host, "gp/gpControl/status"}), false, 4, 3000).then(new StatusResponseMapper(this.httpClient, false)).then(new Task.Continuation() {
                @Override
                public final Object apply(Object obj) {
                    return GoProController2.this.httpClient.fetch(String.format("http://%s/%s", new Object[]{GoProController2.this.host, "gp/gpControl/command/wireless/pair/complete?success=1&deviceName=LapLogger"}), true, 0, 0).then(new StatusResponseMapper(GoProController2.this.httpClient, true));
                }
            }).then(new Task.Continuation() {
                @Override
                public final Object apply(Object obj) {
                    return GoProController2.this.httpClient.fetch(String.format("http://%s/%s", new Object[]{GoProController2.this.host, "gp/gpControl/execute?p1=gpStream&c1=restart"}), false, 4, 3000).then(new StatusResponseMapper(GoProController2.this.httpClient, false));
                }
            }).then(new Task.Continuation() {
                @Override
                public final Object apply(Object obj) {
                    // Last step of the chain; the automatic stop fires 10000 ms after this point.
                    GoProController2.this.streaming = true;
                    GoProController2.this.scheduler.postDelayed(GoProController2.this.stopRunnable, 10000);
                    if (GoProController2.this.restartAfterPair) {
                        // Removing first keeps a single queued poll if one was already waiting.
                        GoProController2.this.scheduler.removeCallbacks(GoProController2.this.pollRunnable);
                        GoProController2.this.scheduler.postDelayed(GoProController2.this.pollRunnable, 2000);
                    }
                    return Boolean.TRUE;
                }
            });
        }
        Scheduler scheduler = this.resultFactory;
        Boolean valueOf = Boolean.TRUE;
        // Builds a finished task by setting its result and completed flag directly.
        Task task = new Task(scheduler);
        task.result = valueOf;
        task.completed = true;
        return task;
    }

    /**
     * Turning video on while streaming sends nothing and just clears the flag; every other call
     * clears the flag and sends restart when z is true or stop when false. For example z false
     * with streaming true sends stop with the flag argument true, and z true with streaming false
     * sends restart with it false.
     */
    public final Task<Boolean> setVideoEnabled(boolean z) {
        if (!this.streaming || !z) {
            this.streaming = false;
            PlaylistFetcher playlistFetcher = this.httpClient;
            String format = String.format("gp/gpControl/execute?p1=gpStream&c1=%s", new Object[]{z ? "restart" : "stop"});
            String format2 = String.format("http://%s/%s", new Object[]{this.host, format});
            boolean z2 = !z;
            return playlistFetcher.fetch(format2, z2, 4, 3000).then(new StatusResponseMapper(playlistFetcher, z2));
        }
        this.streaming = false;
        Scheduler scheduler = this.resultFactory;
        Boolean valueOf = Boolean.TRUE;
        Task task = new Task(scheduler);
        task.result = valueOf;
        task.completed = true;
        return task;
    }

    /**
     * Ignores both result and error, so a failed poll still queues the next one 2 seconds later.
     */
    static final class StatusCallback implements Task.ResultCallback {
    private GoProController2 controller;

    StatusCallback(GoProController2 goProController2) {
        this.controller = goProController2;
    }

    @Override
    public final void onResult(Object obj, Exception exception) {
        this.controller.scheduler.postDelayed(this.controller.pollRunnable, 2000);
    }
    }
}
