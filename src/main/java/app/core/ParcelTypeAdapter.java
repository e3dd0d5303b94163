/*
 * Deserializer registered for JsonWriterSubclass that builds one from the parser, passes the same
 * parser to its ˊ method, and returns it.
 */
package app.core;

@RuntimeTypeMarker
public final class ParcelTypeAdapter extends BaseDeserializer {
    public ParcelTypeAdapter() {
        super(JsonWriterSubclass.class);
    }

    @Override
    public final Object deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) {
        JsonGenerator jsonWriterSubclass = new JsonWriterSubclass(jsonParser);
        jsonWriterSubclass.ˊ(jsonParser);
        return jsonWriterSubclass;
    }
}
