/*
 * Write-side counterpart of ValueReader: subclasses such as StreamWriter emit fields, arrays and
 * values, and nested objects are written by fetching the Serializer registered for a class and
 * passing the writer to it. Callers bracket fields with beginObject and endObject, and named
 * arrays with beginArray and endArray.
 */
package app.core;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public abstract class ValueWriter {

    private HashMap<Class, Serializer<?>> serializers;

    /**
     * Lookup is by exact class key, so a subclass with no entry of its own fails with IOException
     * even if its superclass is registered.
     */
    @SuppressWarnings("unchecked")
    public final <T> Serializer<T> getSerializer(Class<T> klass) throws IOException {
        Serializer<T> deser = (Serializer<T>) serializers.get(klass);
        if (deser == null) {
            throw new IOException("no serializer for "+klass.toString());
        }
        return deser;
    }

    /**
     * The map is kept as given, so later changes to it are seen by lookups.
     */
    public ValueWriter(HashMap<Class, Serializer<?>> serializers) {
        this.serializers = serializers;
    }

    public abstract void beginObject();
    public abstract void endObject();
    public abstract void endArray();
    public abstract void beginArray(String name);
    public abstract void writeStringField(String name, String value);
    public abstract void writeFloatField(String name, Float value);
    public abstract void writeLongField(String name, Long value);
    public abstract void writeIntField(String name, Integer value);
    public abstract void writeBooleanField(String name, Boolean value);
    public abstract <T extends Enum<T>> void writeEnum(String name, Enum<T> value);
    public abstract void writeDateField(String name, Date value);
    public abstract void writeStringList(String name, Collection<String> values);
    public abstract void writeIntList(String name, Collection<Integer> values);
    public abstract void writeLong(long value);
    public abstract <T> void writeValue(T value, Class<T> klass) throws IOException;
    public abstract <T> void writeArray(
            String name, Collection<T> items, Class<T> klass) throws IOException;
    public abstract <T> void writeObjectField(
            String name, T value, Class<T> klass) throws IOException;
}
