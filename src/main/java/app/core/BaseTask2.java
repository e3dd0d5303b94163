/*
 * Base type exposing a single abstract process step for subclasses to implement.
 */
package app.core;

public abstract class BaseTask2 {
    public abstract void process();
}
