/*
 * Reads the current JSON token as a String. Plain and type-aware deserialization both go through
 * readString, and the static initializer creates one shared INSTANCE. String tokens are returned
 * as they are. Single-element arrays are unwrapped when that feature is on. Embedded byte arrays
 * are encoded to text, and other tokens use the parser's textual value or raise a mapping error.
 */
package app.core;

@RuntimeTypeMarker
public final class StringDeserializer extends ScalarDeserializer {
    public static final StringDeserializer INSTANCE;

    @Override
    public final Object deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) {
        return readString(jsonParser, deserializationContext);
    }

    @Override
    public final Object deserializeWithType(JsonParser jsonParser, DeserializationContext deserializationContext, KeyResult keyResult) {
        // The keyResult argument is not consulted, so a typed read gives the same result as
        // deserialize.
        return readString(jsonParser, deserializationContext);
    }

    static {
        StringDeserializer stringDeserializer = new StringDeserializer();
        INSTANCE = stringDeserializer;
    }

    public StringDeserializer() {
        super(String.class);
    }

    private String readString(JsonParser p, DeserializationContext ctxt) {
        try {
            JsonToken token = p.currentToken();
            String value = null;
            if (token == JsonToken.VALUE_STRING) {
                return p.getText();
            }
            // the context keeps its enabled features as a bit set indexed by ordinal
            if (token == JsonToken.START_ARRAY && (ctxt.featureFlags & (1 << DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS.ordinal())) != 0) {
                // Steps past START_ARRAY to the single element, which parseString reads; the token
                // after it must then close the array.
                p.nextToken();
                value = parseString(p, ctxt);
                // For example, ["a","b"] fails here because the token after "a" is another
                // VALUE_STRING, not END_ARRAY.
                if (p.nextToken() != JsonToken.END_ARRAY) {
                    throw DeserializationContext.wrongTokenException(p, JsonToken.END_ARRAY, "Attempted to unwrap single value array for single 'String' value but there was more than a single value in the array");
                }
                return value;
            } else if (token == JsonToken.VALUE_EMBEDDED_OBJECT) {
                Object ob = p.getEmbeddedObject();
                if (ob == null) {
                    return null;
                }
                if (ob instanceof byte[]) {
                    // Byte arrays are encoded to text because toString on an array would give only
                    // its identity string.
                    return ByteEncoding.getInstance().encode((byte[]) ob, false);
                }
                return ob.toString();
            } else {
                // A null here means the token has no textual form, and that is reported as a
                // mapping error for the String type.
                value = p.getValueAsString();
                if (value != null) {
                    return value;
                }
                throw ctxt.mappingException(this.handledType, token);
            }
        } catch (Throwable thrown) {
            // Checked exceptions from the parser are rethrown unchanged through sneakyThrow,
            // without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
