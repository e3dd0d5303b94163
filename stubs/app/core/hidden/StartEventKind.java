package app.core.hidden;

/**
 * Stand-in for the hidden kinds of start events (resolver key 268), with the constants that the
 * call sites read.
 */
public enum StartEventKind {
    aCn, aCo, aCp, aCr
}
