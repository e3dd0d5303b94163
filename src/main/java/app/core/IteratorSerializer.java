/*
 * Writes the remaining elements of an Iterator one after another, finding each element's
 * serializer from the provider at write time unless a fixed value serializer was configured. Only
 * the remaining elements are written, since the iterator is advanced with next(). isEmpty and
 * hasSingleElement answer without calling next(). withResolved and withValueTypeSerializer return
 * new instances rather than changing this one.
 */
package app.core;

import java.util.Iterator;

@JsonClass()
public final class IteratorSerializer extends ContainerDeserializerBase {
    @Override
    public final boolean isEmpty(Object value) {
        // Counts as empty when null or when hasNext() is false; hasNext() does not advance the
        // iterator, so the check leaves the elements for serializeContents.
        return value == null || !((Iterator) value).hasNext();
    }

    @Override
    public final boolean hasSingleElement(Object value) {
        // Always false: an iterator gives no size, and counting its elements would use them up.
        return false;
    }

    @Override
    public final ContainerDeserializerBase withResolved(BeanProperty beanProperty, TypeSerializer typeSerializer, ValueSerializer valueSerializer) {
        return new IteratorSerializer(this, beanProperty, typeSerializer, valueSerializer);
    }

    @Override
    public final void serializeContents(Object value, JsonGenerator gen, SerializerProvider provider) {
        Iterator iterator = (Iterator) value;
        // Checking hasNext() once here lets the loop take an element first and test at its end; an
        // exhausted iterator writes nothing.
        if (iterator.hasNext()) {
            TypeSerializer typeSerializer = this.valueTypeSerializer;
            // Last looked-up serializer, reused while elements share a class
            Class previousClass = null;
            ValueSerializer<Object> previousSerializer = null;

            while (true) {
                Object element = iterator.next();
                if (element == null) {
                    // A null element is written as a JSON null only when the provider uses its
                    // standard null serializer; otherwise it goes to
                    // provider.defaultNullKeySerializer.
                    if (provider.usesStandardNullSerializer) {
                        gen.writeNull();
                    } else {
                        provider.defaultNullKeySerializer.serialize(null, gen, provider);
                    }
                } else {
                    // A configured value serializer skips the per-class lookup entirely.
                    ValueSerializer<Object> serializer = this.valueDeserializer;
                    if (serializer == null) {
                        Class elementClass = element.getClass();
                        // Only one class is remembered: for String, String, Integer, String the
                        // lookups run for the first String, the Integer and the last String, while
                        // the second String reuses the cached serializer.
                        if (elementClass == previousClass) {
                            serializer = previousSerializer;
                        } else {
                            previousSerializer = provider.findValueSerializer(elementClass, this.property);
                            previousClass = elementClass;
                            serializer = previousSerializer;
                        }
                    }

                    if (typeSerializer == null) {
                        serializer.serialize(element, gen, provider);
                    } else {
                        serializer.serializeWithType(element, gen, provider, typeSerializer);
                    }
                }

                if (!iterator.hasNext()) {
                    return;
                }
            }
        }

    }

    /**
     * Passes a null value serializer, so elements are looked up by class while writing.
     */
    public IteratorSerializer(JavaType valueType, boolean unwrapSingle, TypeSerializer typeSerializer, BeanProperty property) {
        super(Iterator.class, valueType, unwrapSingle, typeSerializer, property, null);
    }

    private IteratorSerializer(IteratorSerializer source, BeanProperty property, TypeSerializer typeSerializer, ValueSerializer<?> valueSerializer) {
        super(source, property, typeSerializer, valueSerializer);
    }

    @Override
    public final ContainerSerializer<?> withValueTypeSerializer(TypeSerializer typeSerializer) {
        // Keeps value type, unwrap flag and property but, through the public constructor, drops
        // any value serializer that withResolved bound.
        return new IteratorSerializer(this.valueType, this.unwrapSingle, typeSerializer, this.property);
    }
}
