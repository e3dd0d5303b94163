/*
 * Base for JSON nodes that write themselves; each subclass must supply writeTo.
 */
package app.core;

public abstract class SerializableNode extends JsonNode implements ResultCallbacks {
    @Override
    public abstract void writeTo(JsonGenerator jsonGenerator, SerializerProvider serializerProvider);

    protected SerializableNode() {
    }
}
