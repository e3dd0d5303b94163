package app.core;

// maps the constants of ErrorCode.Kind to switch indices
final class ErrorCodeMap {
    static final int[] KIND_MAP = new int[ErrorCode.Kind.values().length];

    static {
        // Each slot has its own try, so a missing constant leaves only that slot at 0.
        try {
            KIND_MAP[ErrorCode.Kind.DEFAULT - 1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            KIND_MAP[ErrorCode.Kind.ALTERNATE - 1] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
