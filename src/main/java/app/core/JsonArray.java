/*
 * JSON array node backed by a public mutable list of child nodes: reads go by index or iteration,
 * equality and hash follow the list, and serializing writes each child in order between array
 * delimiters.
 */
package app.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JsonArray extends ConfigBase<JsonArray> {
    /**
     * Callers change elements here directly; each must be a SerializableNode, or the casts in
     * writeTo and onFailure throw ClassCastException.
     */
    public final List<JsonNode> elements = new ArrayList<>();

    @Override
    public final JsonType getType() {
        return JsonType.ARRAY;
    }

    @Override
    public final int size() {
        return this.elements.size();
    }

    @Override
    public final Iterator<JsonNode> iterator() {
        return this.elements.iterator();
    }

    @Override
    public final JsonNode get(int index) {
        // Out-of-range indexes, negatives included, give null rather than throwing.
        if (index < 0 || index >= this.elements.size()) {
            return null;
        }
        return this.elements.get(index);
    }

    @Override
    public final JsonNode getField(String fieldName) {
        // Arrays have no named fields, so every lookup gives null.
        return null;
    }

    public JsonArray(ValueFactory valueFactory) {
        super(valueFactory);
    }

    @Override
    public final void writeTo(JsonGenerator gen, SerializerProvider provider) {
        gen.writeStartArray();
        for (JsonNode value : this.elements) {
            ((SerializableNode) value).writeTo(gen, provider);
        }
        gen.writeEndArray();
    }

    @Override
    public final void onFailure(JsonGenerator jsonGenerator, SerializerProvider serializerProvider, TypeSerializer typeSerializer) {
        // Same element loop as writeTo, but wrapped in the type serializer's prefix and suffix
        // instead of plain array markers.
        typeSerializer.writePrefix(this, jsonGenerator);
        for (JsonNode value : this.elements) {
            ((SerializableNode) value).writeTo(jsonGenerator, serializerProvider);
        }
        typeSerializer.writeSuffix(this, jsonGenerator);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o != null && (o instanceof JsonArray) && this.elements.equals(((JsonArray) o).elements));
    }

    @Override
    public int hashCode() {
        return this.elements.hashCode();
    }

    @Override
    public String toString() {
        // Reserves 16 characters per element plus 16, so 3 elements give a starting capacity of
        // 64.
        StringBuilder sb = new StringBuilder((this.elements.size() << 4) + 16);
        sb.append('[');
        int len = this.elements.size();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(this.elements.get(i).toString());
        }
        sb.append(']');
        return sb.toString();
    }
}
