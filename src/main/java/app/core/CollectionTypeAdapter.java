/*
 * Deserializes a JSON array, or a single value when the feature allows it, into a Collection of
 * strings. resolve makes a contextual copy that picks an element adapter and, if the instantiator
 * has a delegate creator, a deserializer for the delegate value. readDefault either builds the
 * collection from that delegate value or creates an empty one and fills it through
 * readIntoCollection. Elements go through the element adapter when one is kept; otherwise they are
 * read as plain text.
 */
package app.core;

import java.util.Collection;

import lombok.SneakyThrows;

@JsonClass
public final class CollectionTypeAdapter extends BaseDeserializer implements ContextualAdapter
{
    /**
     * JavaType of {@link java.util.Collection} adapted
     */
    private JavaType config;
    
    /**
     * Adapter used for element deserialization if it is not "plain"
     */
    private JsonDeserializer2<String> stringAdapter;
    
    /**
     * Adapter for the delegate value, used when the collection is created through a delegate
     */
    private JsonDeserializer2<Object> elementAdapter;
    
    /**
     * Creates the collection instances
     */
    private ValueInstantiator collectionConstructor;
    
    @Override
    public final Object deserializeWithType(JsonParser p, DeserializationContext ctxt, Object intoValue) {
        // Fills the collection the caller supplies instead of creating one; the cast is unchecked.
        return readIntoCollection(p, ctxt, (Collection<String>)intoValue);
    }
    
    public CollectionTypeAdapter(JavaType type, JsonDeserializer2<?> deser, ValueInstantiator inst) {
        // Callers can only supply the element adapter; the delegate adapter stays null until
        // resolve sets it.
        this(type, inst, null, deser);
    }
    
    private CollectionTypeAdapter(JavaType type, ValueInstantiator inst, JsonDeserializer2<?> elementAdapter, JsonDeserializer2<?> stringAdapter) {
        super(type);
        this.config = type;
        this.stringAdapter = (JsonDeserializer2<String>)stringAdapter;
        this.collectionConstructor = inst;
        this.elementAdapter = (JsonDeserializer2<Object>)elementAdapter;
    }
    
    @Override
    public final JsonDeserializer2<?> resolve(DeserializationContext ctxt, HasTypeInfo property) {
        JsonDeserializer2<Object> elementDeser = null;
        // A delegate value deserializer is looked up only when the instantiator has a delegate
        // creator.
        if (collectionConstructor != null && collectionConstructor.getDelegateCreator() != null)
            elementDeser = ctxt.findContextualValueDeserializer(collectionConstructor.getDelegateType(), property);
        JsonDeserializer2 elemDeser = stringAdapter;
        if (elemDeser == null) {
            // With no element adapter set, a converting deserializer is tried first, then the one
            // for the collection's content type.
            elemDeser = findConvertingDeserializer(ctxt, property, elemDeser);
            if (elemDeser == null)
                elemDeser = ctxt.findContextualValueDeserializer(config.getContentType(), property);
        }
        else if (elemDeser != null && elemDeser instanceof ContextualAdapter)
            elemDeser = ((ContextualAdapter)elemDeser).resolve(ctxt, property);
        // default implementations are dropped so that plain string reading is used
        JsonDeserializer2<String> nuller = null;
        if (elemDeser == null || elemDeser.getClass().getAnnotation(JsonClass.class) == null)
            nuller = elemDeser;
        // Returns this instance when resolution changed neither adapter, so no copy is made.
        if (stringAdapter == nuller && this.elementAdapter == elementDeser)
            return this;
        return new CollectionTypeAdapter(this.config, collectionConstructor, elementDeser, nuller);
    }
    
    @Override
    public final JsonDeserializer2<Object> getStringAdapter() {
        // The cast goes through the raw type to widen the generic parameter.
        return (JsonDeserializer2<Object>)(JsonDeserializer2)this.stringAdapter;
    }
    
    /**
     * Reads the string elements into the given collection; a single
     * value outside an array is accepted only when the feature allows it
     */
    @SneakyThrows
    private Collection<String> readIntoCollection(JsonParser p, DeserializationContext ctxt, Collection<String> result) {
        if (!p.isExpectedStartArrayToken()) {
            // Tests the bit at the feature's ordinal in the context's flags. When it is clear,
            // non-array input throws a mapping exception naming the raw collection class.
            if ((ctxt._featureFlags & (1 << DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY.ordinal())) == 0)
                throw ctxt.mappingException(this.config.getRawClass(), ctxt._parser.getCurrentToken());
            JsonDeserializer2<String> deser = stringAdapter;
            final JsonToken token = p.getCurrentToken();
            String contents;
            // A lone JSON null becomes the adapter's null value, or plain null when there is no
            // adapter.
            if (token == JsonToken.VALUE_NULL)
                contents = (deser == null) ? null : deser.getNullValue();
            else
                contents = (deser == null) ? parseString(p, ctxt) : deser.readDefault(p, ctxt);
            // In this case the collection gains exactly one element.
            result.add(contents);
            return result;
        }
        JsonDeserializer2<String> deser2 = stringAdapter;
        // With an adapter, every element goes through it, including nulls, which take its null
        // value.
        if (deser2 != null) {
            while (true) {
                final JsonToken token = p.nextToken();
                // Only END_ARRAY ends the loop; each other token is read as one element.
                if (token == JsonToken.END_ARRAY) {
                    break;
                }
                result.add(token == JsonToken.VALUE_NULL ? deser2.getNullValue() : deser2.readDefault(p, ctxt));
            }
            return result;
        }
        while (true) {
            final JsonToken token = p.nextToken();
            if (token == JsonToken.END_ARRAY) {
                break;
            }
            // Without an adapter, strings are taken as text, nulls as null, and any other token is
            // converted by parseString.
            if (token == JsonToken.VALUE_STRING)
                result.add(p.getText());
            else if (token == JsonToken.VALUE_NULL)
                result.add(null);
            else
                result.add(parseString(p, ctxt));
        }
        return result;
    }
    
    @Override
    public final Object readViaAdapter(JsonParser p, DeserializationContext ctxt, KeyResult value) {
        // Typed reading is handed to the given type deserializer as array input.
        return value.deserializeTypedFromArray(p, ctxt);
    }
    
    @Override
    public final Object readDefault(JsonParser jp, DeserializationContext ctxt) {
        // Delegate path: the whole JSON value is read by the delegate adapter and passed to the
        // delegate creator. No elements are read one by one here.
        if (this.elementAdapter != null)
            return (Collection<String>)this.collectionConstructor.createUsingDelegate(ctxt, this.elementAdapter.readDefault(jp, ctxt));
        // Default path: an empty collection from the default creator, filled element by element.
        return this.readIntoCollection(jp, ctxt, (Collection<String>)this.collectionConstructor.createUsingDefault(ctxt));
    }
}
