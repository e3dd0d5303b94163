package app.core;

/**
 * What a reference of a session points at in another session (or in itself): so far, laps.
 */
public enum ReferenceKind {
    Lap
}
