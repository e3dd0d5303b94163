/*
 * A fixed-title list row; only getTitle is overridden, and it returns the constructor string.
 */
package app.core;

public final class TitledEntry extends ListItem {
    private final String title;

    public TitledEntry(String title, int n) {
        super(0, n, Integer.MIN_VALUE);
        this.title = title;
    }

    @Override
    public final String getTitle() {
        return this.title;
    }
}
