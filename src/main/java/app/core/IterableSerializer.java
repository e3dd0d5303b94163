/*
 * Serializes any Iterable as a container by walking its iterator and writing each element. Nulls
 * go through the provider's null handling, and other elements through the fixed valueDeserializer
 * or a serializer looked up per element class, with type information when a type serializer is
 * set. isEmpty and hasSingleElement each start a fresh iterator, while withResolved and
 * withTypeSerializer build new instances and leave this one unchanged.
 */
package app.core;

import java.util.Iterator;

@JsonClass
public final class IterableSerializer extends ContainerSerializerBase {
    public IterableSerializer(JavaType javaType, boolean z, TypeSerializer typeSerializer, BeanProperty beanProperty) {
        super(Iterable.class, javaType, z, typeSerializer, beanProperty, null);
    }

    private IterableSerializer(IterableSerializer iterableSerializer, BeanProperty beanProperty, TypeSerializer typeSerializer, ValueSerializer<?> valueSerializer) {
        super(iterableSerializer, beanProperty, typeSerializer, valueSerializer);
    }

    @Override
    public final boolean isEmpty(Object value) {
        Iterable iterable = (Iterable) value;
        // A null value counts as empty, as does one whose iterator has no first element.
        return iterable == null || !iterable.iterator().hasNext();
    }

    @Override
    public final boolean hasSingleElement(Object value) {
        Iterable iterable = (Iterable) value;
        if (iterable == null) {
            return false;
        }
        Iterator it = iterable.iterator();
        if (!it.hasNext()) {
            return false;
        }
        it.next();
        // XOR with true negates, so the result is true only when one element was consumed and no
        // second follows. Zero elements or null gives false.
        return it.hasNext() ^ true;
    }

    @Override
    public final ContainerSerializerBase withResolved(BeanProperty beanProperty, TypeSerializer typeSerializer, ValueSerializer<?> valueSerializer) {
        return new IterableSerializer(this, beanProperty, typeSerializer, valueSerializer);
    }

    @Override
    public final void serializeContents(Object value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) {
        Iterator it = ((Iterable) value).iterator();
        if (it.hasNext()) {
            TypeSerializer typeSerializer = this.valueTypeSerializer;
            // serializer looked up for the previous element's class, reused while the class repeats
            Class lastClass = null;
            ValueSerializer<Object> lastSerializer = null;
            do {
                Object next = it.next();
                if (next == null) {
                    // The flag decides whether a null element becomes a literal JSON null or is
                    // written by defaultNullKeySerializer.
                    if (serializerProvider.isDefaultNullKeySerializer) {
                        jsonGenerator.writeNull();
                    } else {
                        serializerProvider.defaultNullKeySerializer.serialize(null, jsonGenerator, serializerProvider);
                    }
                } else {
                    // A non-null valueDeserializer field serves every element. Otherwise the
                    // lookup is cached only for the previous class, so [String, String, Integer,
                    // String] costs three lookups.
                    ValueSerializer<Object> valueSerializer = this.valueDeserializer;
                    if (valueSerializer == null) {
                        Class elementClass = next.getClass();
                        if (elementClass == lastClass) {
                            valueSerializer = lastSerializer;
                        } else {
                            lastSerializer = serializerProvider.findValueSerializer(elementClass, this.property);
                            lastClass = elementClass;
                            valueSerializer = lastSerializer;
                        }
                    }
                    if (typeSerializer == null) {
                        valueSerializer.serialize(next, jsonGenerator, serializerProvider);
                    } else {
                        valueSerializer.serializeWithType(next, jsonGenerator, serializerProvider, typeSerializer);
                    }
                }
            } while (it.hasNext());
        }
    }

    @Override
    public final ContainerSerializer<?> withTypeSerializer(TypeSerializer typeSerializer) {
        // Built through the public constructor from valueType, unwrapSingle and property, with the
        // new type serializer.
        return new IterableSerializer(this.valueType, this.unwrapSingle, typeSerializer, this.property);
    }
}
