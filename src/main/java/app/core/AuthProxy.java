/*
 * Builds a bit set of capability flags: the AppContext constructor reads an int from the context's
 * core object through a class that ClassLoaderHelper loads. It then passes that int to
 * applyCapabilities, which asks two static predicates of the same class about it and sets bit 4 or
 * bit 8 for each that returns true. Every failure leaves through sneakyThrow as an undeclared
 * throw.
 */
package app.core;

/**
 * Holds capability flags resolved at runtime. (The "Auth.PROXY_API" definition of the sign-in
 * library copy that shared this file stands in SignInClient2, out of the build.)
 */
public final class AuthProxy {
    /**
     * Bits only accumulate: applyCapabilities ORs them in, and nothing shown clears them.
     */
    public long flags;

    public AuthProxy() {
    }

    public AuthProxy(long flags) {
        this.flags = flags;
    }

    public AuthProxy(AppContext appContext) {
        this(0L);
        try {
            Object impl = appContext.getCoreObject();
            int input;
            try {
                input = (Integer) ((Class<?>) ClassLoaderHelper.loadClass(186, 3, '\u918e'))
                        .getMethod("\u0640\u1429").invoke(impl);
            } catch (Throwable e) {
                // unwrap the reflective call's cause
                Throwable cause = e.getCause();
                // Reflection wraps the target's exception in InvocationTargetException, so
                // rethrowing the cause surfaces the real error; a throwable with no cause is
                // rethrown as is.
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            applyCapabilities(input);
        } catch (Throwable localThrowable) {
            throw sneakyThrow(localThrowable);
        }
    }

    public final void applyCapabilities(int capabilities) {
        try {
            boolean first;
            try {
                Object[] args = {capabilities};
                first = (Boolean) ((Class<?>) ClassLoaderHelper.loadClass(186, 3, '\u918e'))
                        .getMethod("\u02bb\u02d1", int.class).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // Example: passing only the first check gives flags 4, and passing both gives 12.
            if (first)
                this.flags |= 4L;
            boolean second;
            try {
                Object[] args = {capabilities};
                second = (Boolean) ((Class<?>) ClassLoaderHelper.loadClass(186, 3, '\u918e'))
                        .getMethod("\u02bb\u02cc", int.class).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            if (second)
                this.flags |= 8L;
        } catch (Throwable localThrowable) {
            throw sneakyThrow(localThrowable);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked at runtime, so a checked throwable escapes without
        // a throws clause; callers write throw sneakyThrow(...) so the compiler sees the path end.
        throw (T) thrown;
    }
}
