package app.core;

public interface ItemFactory {
    /**
     * This is a constant field, so initialize() runs once during interface initialization.
     */
    boolean initialized = initialize();

    // Creates an Item when the interface is initialized
    static boolean initialize() {
        new Item(-1, -1, null);
        return true;
    }

    Item createItem(int type, int width, int height);
}
