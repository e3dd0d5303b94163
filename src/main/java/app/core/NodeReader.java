/*
 * Adapts a Jackson JsonNode tree to ValueReader, so deserializers read fields and elements without
 * touching Jackson directly. Every child or element it returns is a new NodeReader sharing the
 * same Deserializers table, which lets read hand any subtree to the deserializer registered for a
 * class. The plain getters convert the current node with Jackson's lenient as-methods, while the
 * named getters first check that the field exists and fall back to a default, an empty list or
 * null when it does not.
 */
package app.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class NodeReader implements ValueReader {

    private final JsonNode node;
    private final Deserializers deserializers;

    public NodeReader(Deserializers deserializers, JsonNode node) {
        this.deserializers = deserializers;
        this.node = node;
    }

    @Override
    public final boolean has(String name) {
        return node.has(name);
    }

    @Override
    public final boolean isArray() {
        return JsonNodeType.ARRAY.equals(node.getNodeType());
    }

    @Override
    public final int size() {
        return node.size();
    }

    @Override
    public final ValueReader getChild(String name) {
        JsonNode n = node.get(name);
        return n != null ? new NodeReader(deserializers, n) : null;
    }

    @Override
    public final ValueReader getElement(int idx) {
        // Jackson gives null for an index outside the array or for a node that is not an array,
        // and that becomes a null reader here.
        JsonNode n = node.get(idx);
        return n != null ? new NodeReader(deserializers, n) : null;
    }

    @Override
    public final long getLong() {
        // Lenient conversion: numeric text such as "42" is parsed, and a value that cannot be
        // converted yields 0 instead of failing.
        return node.asLong();
    }

    @Override
    public final int getInt() {
        return node.asInt();
    }

    @Override
    public final float getFloat() {
        // Reads as double and then narrows, so 0.1 comes back as the nearest float and magnitudes
        // beyond float range become infinity.
        return (float) node.asDouble();
    }

    @Override
    public final boolean getBoolean() {
        return node.asBoolean();
    }

    @Override
    public final String getString() {
        return node.asText();
    }

    @Override
    public final <T extends Enum<T>> T getEnum(Class<T> enumKlass, T defValue) {
        // The text must match a constant name exactly, since Enum.valueOf is case-sensitive: with
        // a constant RED, "RED" gives RED while "red" throws and the default is returned.
        try {
            String text = node.asText();
            if (text != null) {
                defValue = Enum.valueOf(enumKlass, text);
            }
        } catch (IllegalArgumentException exc) {
            // unknown constant name: keep the default
        }
        return defValue;
    }

    @Override
    public final <T> T read(Class<T> klass) throws IOException {
        // Fails with IOException when no deserializer is registered for klass; the deserializer
        // receives this reader as its input.
        return deserializers.<T>getDeserializer(klass).deserialize(this);
    }

    @Override
    public final String getStringOr(String name, String defValue) {
        // A present field is converted even when it is not text, so a number 5 yields "5"; the
        // default is used only when the field is missing.
        if (this.node.has(name)) {
            JsonNode node0 = this.node.get(name);
            ValueReader reader = node0 != null ? new NodeReader(deserializers, node0) : null;
            defValue = reader.getString();
        }
        return defValue;
    }

    @Override
    public final Integer getIntOr(String name, Integer defValue) {
        // A present but unconvertible value yields 0, not the default; only a missing field gives
        // defValue.
        if (this.node.has(name)) {
            JsonNode node0 = this.node.get(name);
            ValueReader reader = node0 != null ? new NodeReader(deserializers, node0) : null;
            defValue = reader.getInt();
        }
        return defValue;
    }

    @Override
    public final Long getLongOr(String name, Long defValue) {
        if (this.node.has(name)) {
            JsonNode node0 = this.node.get(name);
            ValueReader reader = node0 != null ? new NodeReader(deserializers, node0) : null;
            defValue = reader.getLong();
        }
        return defValue;
    }

    @Override
    public final Float getFloatOr(String name, Float defValue) {
        if (this.node.has(name)) {
            JsonNode node0 = this.node.get(name);
            ValueReader reader = node0 != null ? new NodeReader(deserializers, node0) : null;
            defValue = reader.getFloat();
        }
        return defValue;
    }

    @Override
    public final Boolean getBooleanOr(String name, Boolean defValue) {
        if (this.node.has(name)) {
            JsonNode node0 = this.node.get(name);
            ValueReader reader = node0 != null ? new NodeReader(deserializers, node0) : null;
            defValue = reader.getBoolean();
        }
        return defValue;
    }

    @Override
    public final <T> List<T> getList(String name, Class<T> klass) throws IOException {
        List<T> list = new ArrayList<T>();
        if (this.node.has(name)) {
            JsonNode node0 = this.node.get(name);
            ValueReader reader = node0 != null ? new NodeReader(deserializers, node0) : null;
            // A present field that is not an array gives an empty list, the same as a missing
            // field; one element whose deserializer is missing aborts the whole read with
            // IOException.
            if (reader.isArray()) {
                for (int idx = 0, len = reader.size(); idx < len; ++idx) {
                    list.add(reader.getElement(idx).<T>read(klass));
                }
            }
        }
        return list;
    }

    @Override
    public final <T> T getObject(String name, Class<T> klass) throws IOException {
        // A missing field gives null rather than an empty object, so callers must null-check the
        // result.
        T obj = null;
        if (this.node.has(name)) {
            JsonNode node0 = this.node.get(name);
            ValueReader reader = node0 != null ? new NodeReader(deserializers, node0) : null;
            obj = reader.<T>read(klass);
        }
        return obj;
    }

    @Override
    public final List<Integer> getIntList(String name, Collection<Integer> defValue) {
        List<Integer> list = new ArrayList<Integer>();
        if (this.node.has(name)) {
            JsonNode node0 = this.node.get(name);
            ValueReader reader = node0 != null ? new NodeReader(deserializers, node0) : null;
            // The default is copied only when the field is absent; a present non-array field
            // yields an empty list and ignores defValue.
            if (reader.isArray()) {
                for (int idx = 0, len = reader.size(); idx < len; ++idx) {
                    list.add(reader.getElement(idx).getInt());
                }
            }
        } else if (defValue != null) {
            list.addAll(defValue);
        }
        return list;
    }

    @Override
    public final List<String> getStringList(String name) {
        List<String> list = new ArrayList<String>();
        if (this.node.has(name)) {
            JsonNode node0 = this.node.get(name);
            ValueReader reader = node0 != null ? new NodeReader(deserializers, node0) : null;
            if (reader.isArray()) {
                for (int idx = 0, len = reader.size(); idx < len; ++idx) {
                    list.add(reader.getElement(idx).getString());
                }
            }
        }
        return list;
    }
}
