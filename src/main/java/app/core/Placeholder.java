/*
 * Declares an empty package-private final class that has no members, state or behaviour.
 */
package app.core;

final class Placeholder {}
