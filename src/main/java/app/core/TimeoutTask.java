package app.core;

final class TimeoutTask implements Runnable {
	private SingleFixRequest request;

	TimeoutTask(SingleFixRequest request) {
		this.request = request;
	}

	public void run() {
		request.stop();
		// Reports the owner's last stored fix, which may be from an earlier request.
		LocationSource.Fix f = request.owner.fix;
		if (request.callback != null) {
			request.callback.onComplete(f, null);
			request.callback = null;
		}
	}
}
