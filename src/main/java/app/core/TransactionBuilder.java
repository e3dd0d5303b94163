/*
 * Declares an abstract fluent builder. Add, replace, hide, remove, attach and setCustomAnimations
 * each return a TransactionBuilder, so calls can be chained. Three commit methods end a chain:
 * commit and commitAllowingStateLoss return an int, and commitNowAllowingStateLoss returns
 * nothing.
 */
package app.core;

public abstract class TransactionBuilder {
    public abstract int commit();

    public abstract int commitAllowingStateLoss();



    public abstract void commitNowAllowingStateLoss();

    public abstract TransactionBuilder setCustomAnimations(int enter, int exit);

    public abstract TransactionBuilder add(ActivityHost frag, String tag);

    public abstract TransactionBuilder replace(int containerViewId, ActivityHost fragment);

    public abstract TransactionBuilder hide(ActivityHost frag);

    public abstract TransactionBuilder remove(ActivityHost host);

    public abstract TransactionBuilder add(int containerViewId, ActivityHost host, String tag);

    public abstract TransactionBuilder attach(ActivityHost host);
}
