/*
 * Base for list actions: subclasses implement execute, and the title defaults to null.
 */
package app.core;

public abstract class Action2 extends BaseItem2 {
    public String getTitle() {
        return null;
    }

    public abstract void execute(Object arg);
}
