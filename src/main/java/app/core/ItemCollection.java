/*
 * Holds a mode, flags, a revision and two lists. totalSize sums the sizes of the dimension
 * descriptors. equals compares only mode, flags and the items in order, ignoring revision and
 * dimensions. hashCode uses the same three fields, so equal collections hash alike as long as the
 * items do.
 */
package app.core;

import java.util.ArrayList;

public final class ItemCollection {
    protected int mode;
    protected int flags;
    protected int revision;
    protected ArrayList<TypedSize> items;
    protected ArrayList<PidDescriptor> dimensions;

    /**
     * Starts with an invalid mode, revision 1 and two empty lists.
     */
    protected ItemCollection(){
        mode = SizeConstants.INVALID;
        flags = 0;
        revision = 1;
        items = new ArrayList<>();
        dimensions = new ArrayList<>();
    }

    /**
     * Sizes 4 and 8 give 12, and no dimensions give 0; the int sum wraps on overflow.
     */
    public final int totalSize() {
        int totalSize = 0;
        for (PidDescriptor desc : dimensions) {
            totalSize += desc.size;
        }
        return totalSize;
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (!(o instanceof ItemCollection)) {
            return false;
        }
        ItemCollection that = (ItemCollection) o;

        if (mode != that.mode) {
            return false;
        }

        if (flags != that.flags) {
            return false;
        }

        // Checking the sizes first keeps the indexed loop below inside that.items.
        if (items.size() != that.items.size()) {
            return false;
        }

        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).equals(that.items.get(i))) {
                return false;
            }
        }
        return true;
    }


    @Override
    public final int hashCode() {
        int hash = 31;
        // Integer.hashCode is the value itself, so mode 2 and flags 1 give 47*(31+2)+1 = 1552,
        // then 19*1552 plus the list hash; an empty ArrayList hashes to 1, giving 29489.
        hash = 47 * (hash + ((Integer) mode).hashCode());
        hash = hash + ((Integer) flags).hashCode();
        hash = 19 * hash + items.hashCode();

        return hash;
    }

}
