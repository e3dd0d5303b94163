/*
 * Chooses one of three loops in serializeContents: one for a configured value serializer, one for
 * a value type serializer with per-class lookup, and one for plain per-class lookup. The two
 * lookup loops read serializers from deserializerCache, a TypeProviderMap keyed by the element's
 * runtime class, and resolve and add missing ones through the find methods. The index of the
 * element being written is kept outside the loops so that any exception reaches wrapAndThrow
 * together with the list and that index. isEmpty and hasSingleElement let callers test the list's
 * size without writing it.
 */
package app.core;

import java.util.List;

/**
 * Serializes the elements of a {@link List}, accessing them by index.
 */
@JsonClass()
public final class ListSerializer extends ContainerDeserializerBase {
    @Override
    public final boolean isEmpty(Object value) {
        // A null list counts as empty.
        return value == null || ((List) value).isEmpty();
    }

    @Override
    public final boolean hasSingleElement(Object value) {
        // Unlike isEmpty this has no null check, so the value must be a non-null List.
        return ((List) value).size() == 1;
    }

    @Override
    public final ContainerDeserializerBase withResolved(BeanProperty beanProperty, TypeSerializer typeSerializer, ValueSerializer valueSerializer) {
        return new ListSerializer(this, beanProperty, typeSerializer, valueSerializer);
    }

    @Override
    public final void serializeContents(Object value, JsonGenerator gen, SerializerProvider provider) {
        // Declared here, not in the loops, so each catch block can report which element failed.
        int index = 0;
        List list = (List) value;
        if (this.valueDeserializer != null) {
            // Element serializer is known up front
            ValueSerializer<Object> serializer = this.valueDeserializer;
            int size = list.size();
            if (size == 0) {
                return;
            }

            TypeSerializer typeSerializer = this.valueTypeSerializer;

            for (index = 0; index < size; ++index) {
                Object element = list.get(index);

                // Here the try sits inside the loop, so if wrapAndThrow returns, writing goes on
                // with the next element; in the other two branches the try wraps the whole loop
                // and a caught exception ends it.
                try {
                    if (element == null) {
                        // Null elements follow the same rule in all three branches: JSON null with
                        // the provider's standard null serializer, otherwise
                        // provider.defaultNullKeySerializer.
                        if (provider.usesStandardNullSerializer) {
                            gen.writeNull();
                        } else {
                            provider.defaultNullKeySerializer.serialize(null, gen, provider);
                        }
                    } else if (typeSerializer == null) {
                        serializer.serialize(element, gen, provider);
                    } else {
                        serializer.serializeWithType(element, gen, provider, typeSerializer);
                    }
                } catch (Exception e) {
                    wrapAndThrow(provider, e, list, index);
                }
            }
        } else if (this.valueTypeSerializer != null) {
            int size = list.size();
            if (size == 0) {
                return;
            }

            try {
                TypeSerializer typeSerializer = this.valueTypeSerializer;
                TypeProviderMap serializers = this.deserializerCache;

                for (index = 0; index < size; ++index) {
                    Object element = list.get(index);
                    if (element == null) {
                        if (provider.usesStandardNullSerializer) {
                            gen.writeNull();
                        } else {
                            provider.defaultNullKeySerializer.serialize(null, gen, provider);
                        }
                    } else {
                        Class elementClass = element.getClass();
                        // A hit reuses the cached serializer; for a list of three Strings only the
                        // first String misses.
                        ValueSerializer<Object> serializer = serializers.get(elementClass);
                        if (serializer == null) {
                            // Resolve and cache a serializer for this runtime class
                            if (this.valueType.hasGenericTypes()) {
                                JavaType elementType = this.valueType;
                                if (elementType.getRawClass() != elementClass) {
                                    elementType = provider.getTypeFactory().constructSpecializedType(elementType, elementClass);
                                }

                                serializer = this.findValueDeserializerForType(serializers, elementType, provider);
                            } else {
                                serializer = this.findValueDeserializer(serializers, elementClass, provider);
                            }

                            // The local copy is read again from the field after a miss, so later
                            // elements see whatever map the find call left there.
                            serializers = this.deserializerCache;
                        }

                        serializer.serializeWithType(element, gen, provider, typeSerializer);
                    }
                }
            } catch (Exception e) {
                wrapAndThrow(provider, e, list, index);
            }
        } else {
            int size = list.size();
            if (size == 0) {
                return;
            }

            try {
                TypeProviderMap serializers = this.deserializerCache;

                for (index = 0; index < size; ++index) {
                    Object element = list.get(index);
                    if (element == null) {
                        if (provider.usesStandardNullSerializer) {
                            gen.writeNull();
                        } else {
                            provider.defaultNullKeySerializer.serialize(null, gen, provider);
                        }
                    } else {
                        Class elementClass = element.getClass();
                        ValueSerializer<Object> serializer = serializers.get(elementClass);
                        if (serializer == null) {
                            // Resolve and cache a serializer for this runtime class
                            if (this.valueType.hasGenericTypes()) {
                                JavaType elementType = this.valueType;
                                if (elementType.getRawClass() != elementClass) {
                                    elementType = provider.getTypeFactory().constructSpecializedType(elementType, elementClass);
                                }

                                serializer = this.findValueDeserializerForType(serializers, elementType, provider);
                            } else {
                                serializer = this.findValueDeserializer(serializers, elementClass, provider);
                            }

                            serializers = this.deserializerCache;
                        }

                        serializer.serialize(element, gen, provider);
                    }
                }
            } catch (Exception e) {
                wrapAndThrow(provider, e, list, index);
            }
        }

    }

    /**
     * A null value serializer selects one of the per-class lookup loops in serializeContents.
     */
    public ListSerializer(JavaType valueType, boolean unwrapSingle, TypeSerializer typeSerializer, BeanProperty property, ValueSerializer<Object> valueSerializer) {
        super(List.class, valueType, unwrapSingle, typeSerializer, property, valueSerializer);
    }

    private ListSerializer(ListSerializer source, BeanProperty property, TypeSerializer typeSerializer, ValueSerializer<?> valueSerializer) {
        super(source, property, typeSerializer, valueSerializer);
    }

    @Override
    public final ContainerSerializer<?> withValueTypeSerializer(TypeSerializer typeSerializer) {
        // Keeps the current value serializer and property and replaces only the type serializer.
        return new ListSerializer(this.valueType, this.unwrapSingle, typeSerializer, this.property, this.valueDeserializer);
    }
}
