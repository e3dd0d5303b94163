/*
 * Abstract base for nodes joined in a doubly linked chain through next and previous. Subclasses
 * supply the kind, name, setup, time advance in microseconds, copying and value formatting. Both
 * setters return this, so links can be set in one chained expression.
 */
package app.core;

public abstract class ChainableNode {

    protected ChainableNode next;
    protected ChainableNode previous;

    public abstract int getKind();

    public abstract String getName();

    public abstract void initialize();

    public abstract void advance(long micros);

    public abstract ChainableNode duplicate();

    public abstract String formatValue(String reset, long rgba);

    public abstract String getLabel();

    public final ChainableNode setNext(final ChainableNode next) {
        this.next = next;
        return this;
    }

    public final ChainableNode setPrevious(final ChainableNode previous) {
        this.previous = previous;
        return this;
    }

    public interface Listener {

        void onChanged(RecordBuffer records);

        void onCleared();

    }

}
