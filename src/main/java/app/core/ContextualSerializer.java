package app.core;

/**
 * Interface for serializers that choose their configuration based on the
 * property they are used for.
 */
public interface ContextualSerializer
{
    /**
     * Returns a serializer to use for values of the given property.
     */
    public ValueSerializer<?> createContextual(SerializerProvider prov,
            BeanProperty property);
}
