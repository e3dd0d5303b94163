package app.core;

public final class SessionPresenter$17 extends MenuAction {
    final SessionPresenter page;

    public SessionPresenter$17(SessionPresenter sessionpresenter) {
        this.page = sessionpresenter;
    }


    @Override
    public final boolean isEnabled() {
        // Disabled only when a host exists and the reflective call on it returns true. Without a
        // host the item is always enabled.
        try {
            if (SessionPresenter.hasHost(page)) {
                Object host = SessionPresenter.getContext(page).getActivityHost();
                boolean result;
                // reflective call; a failed invocation rethrows its cause
                try {
                    result = (Boolean) ((Class) TypeLookup.get(186, 3, '\u918e')).getMethod("\u0640\u1d63", null)
                            .invoke(host, null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                if (result) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            // The generic cast lets a checked Throwable pass through unchanged without being
            // declared or wrapped.
            throw rethrow(t);
        }
    }

    @Override
    public final boolean isVisible() {
        // A writable session is also required, on top of the usual lap-mode conditions.
        return SessionPresenter.isLapMode(page) && SessionPresenter.getSession(page).task == null && SessionPresenter.getNavigator(page).isReady() && !SessionPresenter.getSession(page).data.readOnly;
    }

    @Override
    public final void execute(Object action) {
        SessionPresenter.getNavigator(page).askChoice(SessionPresenter.getContext(page).getStrings().getString(10, 0x203, ""),
                      SessionPresenter.getContext(page).getStrings().getString(10, 0x204, ""), new Navigator.ConfirmListener() {
            @Override
            public final void onConfirm() {
                try {
                    // The reflective call runs only when a job exists. If there is no job,
                    // confirming does nothing.
                    if (SessionPresenter.getJob(page) != null) {
                        SessionJob job = SessionPresenter.getJob(page);
                        try {
                            ((Class) TypeLookup.get(209, 4, '\u1ff7')).getMethod("\u1da8", null).invoke(job, null);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                    }
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            }

            // Same unchecked rethrow as the outer helper. It is needed here because this anonymous
            // class cannot call that private static method unqualified.
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
