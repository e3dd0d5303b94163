package app.core;

/**
 * A link between two session stores (ranges of both), as the session engine takes it: NativeEdge
 * over the native library.
 */
public abstract class Device {
}
