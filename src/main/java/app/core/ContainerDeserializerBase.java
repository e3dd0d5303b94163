/*
 * Writes a container's values between array start and end markers, and works out per property
 * which element serializer and type serializer to use. create picks the element handler from a
 * converter on the property's member, the configured one, or a content lookup by valueType. It
 * returns this when nothing changed and a withResolved copy otherwise. Handlers found per runtime
 * class are kept in deserializerCache, which copies share with their source; subclasses supply
 * serializeContents and withResolved.
 */
package app.core;

/**
 * Base class for serializers that write a container's elements as an array.
 */
public abstract class ContainerDeserializerBase<T> extends ContextualSerializer<T> implements TaskFactory {
    protected final BeanProperty property;
    protected final JavaType valueType;
    protected final JsonDeserializer<Object> valueDeserializer;
    /**
     * Not final: the lookup helpers replace it whenever adding an entry gives a new map object,
     * and it starts empty.
     */
    protected TypeProviderMap deserializerCache;
    protected final TypeSerializer valueTypeSerializer;
    protected final boolean unwrapSingle;

    protected ContainerDeserializerBase(Class<?> containerType, JavaType valueType, boolean skipChildren, TypeSerializer valueTypeDeser, BeanProperty property, JsonDeserializer<Object> valueDeser) {
        super(containerType, (byte) 0);
        this.valueType = valueType;
        // unwrapSingle is true when the flag is set or the element type is itself a container
        // type, so a false flag with a container element type still gives true.
        this.unwrapSingle = skipChildren || (valueType != null && valueType.isContainerType());
        this.valueTypeSerializer = valueTypeDeser;
        this.property = property;
        this.valueDeserializer = valueDeser;
        this.deserializerCache = TypeProviderMap.empty();
    }

    protected ContainerDeserializerBase(ContainerDeserializerBase<?> base, BeanProperty property, TypeSerializer valueTypeDeser, JsonDeserializer<?> valueDeserializer) {
        super(base);
        this.valueType = base.valueType;
        this.unwrapSingle = base.unwrapSingle;
        this.valueTypeSerializer = valueTypeDeser;
        this.property = property;
        this.valueDeserializer = (JsonDeserializer<Object>) valueDeserializer;
        this.deserializerCache = base.deserializerCache;
    }

    @Override
    public final JsonDeserializer<?> create(SerializerProvider serializers, BeanProperty property) {
        TypeSerializer typeDeser = this.valueTypeSerializer;
        if (typeDeser != null) {
            // The type serializer is specialized for the property first, so the comparison at the
            // end sees the specialized object.
            typeDeser = typeDeser.forProperty(property);
        }
        JsonDeserializer deser = null;
        if (property != null) {
            AnnotatedMember member = property.getMember();
            if (member != null) {
                // A converter declared on the property's member takes precedence, and its instance
                // replaces the configured valueDeserializer.
                Object convDef = serializers.getTypeFactory().findDeserializationConverter(member);
                if (convDef != null) {
                    deser = serializers.findSerializerInstance(convDef);
                }
            }
        }
        if (deser == null) {
            deser = this.valueDeserializer;
        }
        JsonDeserializer ser = findContextualDeserializer(serializers, property, deser);
        if (ser == null) {
            if (this.valueType != null) {
                AnnotationIntrospector intr;
                // When unwrapSingle is off, or the element type is Object, a content lookup
                // happens only if the introspector reports a deserializer on the member.
                // Otherwise, with valueType known, the lookup is done directly.
                if (!this.unwrapSingle || this.valueType.getRawClass() == Object.class) {
                    intr = property == null ? null : serializers.getTypeFactory();
                    if ((intr != null && intr.findDeserializer(property.getMember()) != null ? 1 : 0) != 0) {
                        ser = serializers.findContentSerializer(this.valueType, property);
                    }
                } else {
                    ser = serializers.findContentSerializer(this.valueType, property);
                }
            }
        } else if (ser instanceof TaskFactory) {
            // A TaskFactory result is contextualized for this property as well.
            ser = ((TaskFactory) ser).create(serializers, property);
        }
        // When handler, property and type serializer are all unchanged, this instance is returned
        // as is; any difference builds a new one through withResolved.
        return (ser == this.valueDeserializer && property == this.property && this.valueTypeSerializer == typeDeser) ? this : withResolved(property, typeDeser, ser);
    }

    @Override
    public final void serialize(T value, JsonGenerator jgen, SerializerProvider provider) {
        // With WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED enabled, a one-element container is written as
        // its element alone, with no array markers.
        if (provider.isEnabled(SerializationFeature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED) && hasSingleElement(value)) {
            serializeContents(value, jgen, provider);
            return;
        }
        jgen.writeStartArray();
        serializeContents(value, jgen, provider);
        jgen.writeEndArray();
    }

    @Override
    public final void serializeWithType(T value, JsonGenerator jgen, SerializerProvider provider, TypeSerializer typeSer) {
        // Type information brackets the contents; unlike serialize, this method writes no array
        // start or end itself.
        typeSer.writeTypePrefix(value, jgen);
        serializeContents(value, jgen, provider);
        typeSer.writeTypeSuffix(value, jgen);
    }

    protected final JsonDeserializer<Object> findValueDeserializer(TypeProviderMap typeMap, Class<?> type, SerializerProvider provider) {
        // Looks up the handler for a runtime class and records it in the map returned by
        // typeMap.with.
        JsonDeserializer<Object> deser = provider.findValueSerializer(type, this.property);
        TypeProviderMap.ProviderAndMap result = new TypeProviderMap.ProviderAndMap(deser, typeMap.with(type, deser));
        // The cache field changes only when with returns a different map object; an unchanged map
        // leaves it as it is.
        if (typeMap != result.map) {
            this.deserializerCache = result.map;
        }
        return result.provider;
    }

    protected final JsonDeserializer<Object> findValueDeserializerForType(TypeProviderMap typeMap, JavaType type, SerializerProvider provider) {
        // Works like findValueDeserializer but looks up by full JavaType, keyed in the map by its
        // raw class.
        JsonDeserializer<Object> deser = provider.findContentSerializer(type, this.property);
        TypeProviderMap.ProviderAndMap result = new TypeProviderMap.ProviderAndMap(deser, typeMap.with(type.getRawClass(), deser));
        if (typeMap != result.map) {
            this.deserializerCache = result.map;
        }
        return result.provider;
    }

    protected abstract void serializeContents(T t, JsonGenerator jsonGenerator, SerializerProvider serializerProvider);

    public abstract ContainerDeserializerBase<T> withResolved(BeanProperty beanProperty, TypeSerializer typeSerializer, JsonDeserializer<?> jsonDeserializer);
}
