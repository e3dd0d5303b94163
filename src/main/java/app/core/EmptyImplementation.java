/*
 * A final LoadException subtype that adds no fields or behaviour.
 */
package app.core;

public final class EmptyImplementation extends LoadException {}
