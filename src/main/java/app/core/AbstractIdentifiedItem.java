/*
 * Gives subclasses value equality based only on the identifier returned by getId. Two items are
 * equal when they have exactly the same runtime class and their identifiers are equal or both
 * null. hashCode hashes the same identifier, so equal items with non-null identifiers hash alike.
 */
package app.core;

import java.io.File;

/** Base class for items that are compared by their identifier. */
public abstract class AbstractIdentifiedItem implements CacheSource {

    public String label;

    /** Returns the identifier. */
    public abstract String getId();

    /** Returns file representation. */
    public abstract File getFile();

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other == null || other.getClass() != getClass()) {
            return false;
        } else {
            AbstractIdentifiedItem item = (AbstractIdentifiedItem)other;
            String id1 = this.getId();
            String id2 = item.getId();
            // Null identifiers match only each other, so two items without an identifier count as
            // equal.
            return id1 == null || id2 == null ? (id1 == null && id2 == null) : id1.equals(id2);
        }
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
