package app.core;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's tags by id, in the order the server sent them.
 */
public final class TagData {
    public final Map<Long, TagEntry> entries = new LinkedHashMap<>();

    public TagData(List<TagEntry> tags) {
        if (tags != null) {
            for (TagEntry tag : tags) {
                entries.put(tag.tagId, tag);
            }
        }
    }

    /** Orders tags by name, ignoring case; unnamed tags come last. */
    public final class TagComparator implements Comparator<TagEntry> {
        private TagComparator() {
        }

        public TagComparator(byte unused) {
            this();
        }

        @Override
        public int compare(TagEntry a, TagEntry b) {
            if (a.mName == null || b.mName == null) {
                return a.mName == null ? (b.mName == null ? 0 : 1) : -1;
            }
            return a.mName.compareToIgnoreCase(b.mName);
        }
    }
}
