package app.core;

final class Environment2$1 implements Task.ResultCallback {
    private Environment2 owner;

    Environment2$1(Environment2 environment2) {
        owner = environment2;
    }

    @Override
    public final void onDone(Object result, Exception error) {
        try {
            // The reflective call runs only when a recording handle exists; stopping and the state
            // change below run either way.
            if (Environment2.access$3900(owner).getRecordingHandle() != null) {
                Object handle = Environment2.access$3900(owner).getRecordingHandle();
                long latestTimestamp = Environment2.access$2800(owner).getLatestTimestamp();
                // Reflective call with the latest timestamp; a failure is rethrown as its cause.
                try {
                    Object[] args = {latestTimestamp};
                    ((Class) ClassLoaderHelper.callReflective(186, 3, '\u918e')).getMethod("\u02ce\u02ce", long.class).invoke(handle, args);
                }
                catch(Throwable failure) {
                    // Reflective invoke wraps failures; the cause is rethrown when present,
                    // otherwise the wrapper itself.
                    Throwable cause = failure.getCause();
                    if(cause != null) {
                        throw cause;
                    }

                    throw failure;
                }
            }

            Environment2.access$3900(owner).recorder.stopRecording();
            Environment2.access$3900(owner).getState().setState(TransferMode.TransferType.Recording);
            Environment2.access$3000(owner).notifyStopped();
        }
        catch(Throwable thrown) {
            // Rethrown unchecked, so checked exceptions leave onDone undeclared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
