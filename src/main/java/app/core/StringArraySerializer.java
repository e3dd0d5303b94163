/*
 * Writes a String array's elements as JSON values, either directly as strings and nulls or through
 * an optional element serializer. The static block registers String and then builds a shared
 * instance for the plain case. create resolves an element serializer from content annotations on
 * the property or from the current one. It returns a new serializer only when that choice differs
 * from the current one. Annotated built-in serializers count as no custom serializer, which keeps
 * the direct write path.
 */
package app.core;

@RuntimeTypeMarker
public final class StringArraySerializer
        extends BaseArraySerializer<String[]>
        implements TaskFactory
{
    /**
     * Shared default serializer, used for simple case where no value
     * serializer is to be explicitly named.
     */
    public final static StringArraySerializer instance;

    private JsonSerializer<Object> valueSerializer;

    static {
        TypeRegistry.initialize();
        TypeRegistry.register(String.class);
        instance = new StringArraySerializer();
    }

    /*
    /**********************************************************
    /* Life-cycle: constructors
    /**********************************************************
     */

    protected StringArraySerializer() {
        super(String[].class, (byte) 0);
        // A null valueSerializer selects the direct writeString path in serializeContents.
        valueSerializer = null;
    }

    private StringArraySerializer(StringArraySerializer base, BeanProperty property, JsonSerializer<?> valueSerializer)
    {
        super(base, property);
        this.valueSerializer = (JsonSerializer<Object>)valueSerializer;
    }

    /*
    /**********************************************************
    /* Introspection
    /**********************************************************
     */

    @Override
    public final boolean isEmpty(Object arrayObj)
    {
        String[] array = (String[]) arrayObj;
        return (array == null) || (array.length == 0);
    }

    @Override
    public final boolean hasSingleElement(Object arrayObj) {
        String[] array = (String[]) arrayObj;
        return (array.length == 1);
    }

    /*
    /**********************************************************
    /* Actual serialization
    /**********************************************************
     */

    @Override
    public final void serializeContents(Object value, JsonGenerator jgen, SerializerProvider provider)
    {
        String[] arr = (String[]) value;
        int len = arr.length;
        // An empty array returns before either path is chosen, so nothing is written for it.
        if (len == 0) {
            return;
        }
        if (valueSerializer != null) {
            JsonSerializer<Object> ser = this.valueSerializer;
            for (int i = 0, count = arr.length; i < count; ++i) {
                // With a custom element serializer, null elements bypass it: a plain JSON null is
                // written when the provider's null serializer is the default, otherwise that
                // provider serializer writes it.
                if (arr[i] == null) {
                    // Nulls go through the provider's null handling
                    if (provider.isDefaultNullKeySerializer) {
                        jgen.writeNull();
                    } else {
                        provider.defaultNullKeySerializer.serialize(null, jgen, provider);
                    }
                } else {
                    ser.serialize(arr[i], jgen, provider);
                }
            }
            return;
        }
        // Without a custom serializer each element is written as a JSON string or null, e.g. {"a",
        // null} writes "a" then null.
        for (int i = 0; i < len; ++i) {
            if (arr[i] == null) {
                jgen.writeNull();
            } else {
                jgen.writeString(arr[i]);
            }
        }
    }

    /*
    /**********************************************************
    /* Extended API
    /**********************************************************
     */

    @Override
    public final ContainerSerializer<?> withValueTypeSerializer(TypeSerializer serDef)
    {
        // The same instance is returned whatever serDef is given.
        return this;
    }

    @Override
    public final JsonSerializer<?> create(SerializerProvider prov,
                                     BeanProperty property)
    {
        JsonSerializer<Object> ser = null;
        AnnotatedMember m;
        Object intf;
        // Found explicit annotations for the element type?
        if (property != null
                && (m = property.getMember()) != null
                && ((intf = prov.getAnnotationIntrospector().findContentSerializer(m)) != null))
        {
            // An explicit content serializer found on the property's member takes priority over
            // the current valueSerializer.
            ser = prov.findSerializerInstance(intf);
        }
        // A null result falls back to the provider's String serializer, and a TaskFactory result
        // gets its own create call for this property.
        JsonSerializer<?> ser1 = resolveValueSerializer(prov, property, ((ser != null) ? ser : valueSerializer));
        if (ser1 == null) {
            ser1 = prov.findValueSerializer(String.class, property);
        } else if (ser1 instanceof TaskFactory) {
            ser1 = ((TaskFactory) ser1).create(prov, property);
        }
        // Built-in implementations need no custom element serializer
        if (ser1 != null && ser1.getClass().getAnnotation(RuntimeTypeMarker.class) != null) {
            ser1 = null;
        }
        // This is a reference comparison: if the final choice is the same object as
        // valueSerializer, both null included, this instance is reused instead of copied.
        return (ser1 != valueSerializer) ?
                new StringArraySerializer(this, property, ser1)
                : this;
    }
}
