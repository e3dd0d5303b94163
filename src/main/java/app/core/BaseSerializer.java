/*
 * Base serializer for values that write their own type information. The type serializer's prefix
 * is written first, then the value's contents, then the suffix. The byte-taking constructor
 * accepts any class and casts it to the generic type.
 */
package app.core;

public abstract class BaseSerializer<T> extends ValueSerializerBase<T> {
    protected BaseSerializer(Class<T> cls) {
        super(cls);
    }

    protected BaseSerializer(Class<?> cls, byte b) {
        super((Class<T>) cls);
    }

    @Override
    public void serialize(T t, JsonGenerator generator, SerializerProvider provider, TypeSerializer typeSerializer) {
        // The contents must sit between the prefix and the suffix, so the order of these three
        // calls matters.
        typeSerializer.writeTypePrefix(t, generator);
        serializeContents(t, generator, provider);
        typeSerializer.writeTypeSuffix(t, generator);
    }
}
