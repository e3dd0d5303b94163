/*
 * Implements ValueWriter by emitting JSON through a Jackson JsonGenerator writing UTF-8 to a file
 * or output stream. Named field writers emit a field name followed by the value, and skip the
 * field altogether when the value is null or, for collections, empty, so NodeReader sees it as
 * absent and falls back to its default. Nested values are written by looking up the registered
 * Serializer for a class and passing this writer back to it. Lombok's @SneakyThrows rethrows the
 * generator's IOExceptions without declaring them.
 */
package app.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import lombok.SneakyThrows;

public final class StreamWriter extends ValueWriter {

    JsonGenerator out;

    @SneakyThrows
    StreamWriter(HashMap<Class, Serializer<?>> serializers, File dst) throws FileNotFoundException, UnsupportedEncodingException {
        super(serializers);
        // The generator encodes text as UTF-8 and is the target of every later write.
        out = new JsonFactory().createGenerator(dst, JsonEncoding.UTF8);
    }

    @SneakyThrows
    StreamWriter(HashMap<Class, Serializer<?>> serializers, OutputStream outStream) throws UnsupportedEncodingException {
        super(serializers);
        out = new JsonFactory().createGenerator(outStream, JsonEncoding.UTF8);
    }

    @Override
    @SneakyThrows
    public final void beginObject() {
        out.writeStartObject();
    }
    @Override
    @SneakyThrows
    public final void endObject() {
        out.writeEndObject();
    }
    @Override
    @SneakyThrows
    public final void endArray() {
        out.writeEndArray();
    }
    @Override
    @SneakyThrows
    public final void beginArray(String name) {
        // Writes a named array, so it belongs inside an object; endArray closes it.
        out.writeFieldName(name);
        out.writeStartArray();
    }
    @Override
    @SneakyThrows
    public final <T> void writeArray(
            String name, Collection<T> items, Class<T> klass) throws IOException {
        if (items != null && items.size() > 0)
        {
            // The serializer is looked up before the field name is written, so a missing one fails
            // with IOException before any part of this field is emitted.
            Serializer<T> serializer = getSerializer(klass);
            out.writeFieldName(name);
            out.writeStartArray();
            // Each serializer call writes one array element into the same generator.
            for (T item : items) {
                serializer.serialize(item, this);
            }
            out.writeEndArray();
        }
    }
    @Override
    @SneakyThrows
    public final void writeStringList(String name, Collection<String> values) {
        if (values != null && values.size() > 0)
        {
            out.writeFieldName(name);
            out.writeStartArray();
            for (String val : values) {
                out.writeString(val);
            }
            out.writeEndArray();
        }
    }
    @Override
    @SneakyThrows
    public final void writeIntList(String name, Collection<Integer> values) {
        if (values != null && values.size() > 0)
        {
            out.writeFieldName(name);
            out.writeStartArray();
            for (int val : values) {
                out.writeNumber(val);
            }
            out.writeEndArray();
        }
    }
    @Override
    @SneakyThrows
    public final void writeLong(long value) {
        // Writes a bare number with no field name, for use as an array element or a top-level
        // value.
        out.writeNumber(value);
    }
    @Override
    @SneakyThrows
    public final void writeStringField(String name, String value) {
        if (value != null) {
            out.writeFieldName(name);
            out.writeString(value);
        }
    }
    @Override
    @SneakyThrows
    public final void writeFloatField(String name, Float value) {
        if (value != null) {
            out.writeFieldName(name);
            out.writeNumber(value.floatValue());
        }
    }
    @Override
    @SneakyThrows
    public final void writeLongField(String name, Long value) {
        if (value != null) {
            out.writeFieldName(name);
            out.writeNumber(value.longValue());
        }
    }
    @Override
    @SneakyThrows
    public final void writeIntField(String name, Integer value) {
        if (value != null) {
            out.writeFieldName(name);
            out.writeNumber(value.intValue());
        }
    }
    @Override
    @SneakyThrows
    public final void writeBooleanField(String name, Boolean value) {
        if (value != null) {
            out.writeFieldName(name);
            out.writeBoolean(value);
        }
    }
    @Override
    @SneakyThrows
    public final void writeDateField(String name, Date value) {
        if (value != null) {
            out.writeFieldName(name);
            // Dates are written as epoch milliseconds, so they read back as a long number.
            out.writeNumber(value.getTime());
        }
    }
    @Override
    @SneakyThrows
    public final <T extends Enum<T>> void writeEnum(String name, Enum<T> value) {
        if (value != null) {
            out.writeFieldName(name);
            // The constant's name is written, matching what NodeReader.getEnum passes to
            // Enum.valueOf.
            out.writeString(value.name());
        }
    }
    @Override
    @SneakyThrows
    public final <T> void writeValue(T value, Class<T> klass) throws IOException {
        // No field name is written; the serializer alone decides the output, such as an object or
        // an array element.
        this.<T>getSerializer(klass).serialize(value, this);
    }
    @Override
    @SneakyThrows
    public final <T> void writeObjectField(
            String name, T value, Class<T> klass) throws IOException {
        if (value != null) {
            // The serializer must produce one complete JSON value after the field name, such as a
            // whole object between beginObject and endObject.
            out.writeFieldName(name);
            this.<T>getSerializer(klass).serialize(value, this);
        }
    }
}
