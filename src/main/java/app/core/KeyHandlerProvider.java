/*
 * Package-private lookup that returns a KeyHandler for a given JavaType.
 */
package app.core;

interface KeyHandlerProvider {
    KeyHandler provide(JavaType type);
}
