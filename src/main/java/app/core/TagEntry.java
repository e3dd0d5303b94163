package app.core;

import java.io.IOException;

/**
 * A tag of the online track library ("tag/list"), and a tag reference inside a track's "tags".
 * Tags group the library's tracks; generated groups carry no id.
 */
public final class TagEntry {
    public long tagId;
    public String mName;
    /** "generated" for the groups that the list builds itself. */
    public String type;

    public TagEntry() {
        this.tagId = Long.MAX_VALUE;
    }

    public TagEntry(long tagId) {
        this.tagId = tagId;
    }

    public TagEntry(String name, String type) {
        this();
        this.mName = name;
        this.type = type;
    }

    public static final class Reader extends Deserializer {
        @Override
        public final Object deserialize(ValueReader v) throws IOException {
            TagEntry tag = new TagEntry();
            tag.tagId = v.getLongOr("id", Long.valueOf(Long.MAX_VALUE)).longValue();
            tag.mName = v.getStringOr("name", null);
            tag.type = v.getStringOr("type", null);
            return tag;
        }
    }

    public static final class Writer extends Serializer {
        @Override
        public final void serialize(Object object, ValueWriter v) throws IOException {
            TagEntry tag = (TagEntry) object;
            v.beginObject();
            v.writeLongField("id", Long.valueOf(tag.tagId));
            v.writeStringField("name", tag.mName);
            v.writeStringField("type", tag.type);
            v.endObject();
        }
    }
}
