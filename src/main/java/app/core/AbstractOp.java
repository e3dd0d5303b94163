/*
 * Declares an abstract operation whose deprecated resolve method returns a Listener2.
 */
package app.core;

public abstract class AbstractOp {
    @Deprecated
    public abstract Listener2 resolve();
}
