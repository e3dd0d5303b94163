/*
 * Adds two abstract getters to EditorPage, one returning an AppContext and one a HomeNavigator.
 */
package app.core;

public abstract class Presenter extends EditorPage {
    public abstract AppContext getSessionInfo();

    public abstract HomeNavigator getErrorInfo();

}
